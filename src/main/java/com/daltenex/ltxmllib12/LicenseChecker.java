package com.daltenex.ltxmllib12;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * <p>
 * LicenseChecker validates the license key of the library and reports the
 * license status on the console.
 * </p>
 * 
 */
final class LicenseChecker
{
	//Displays the license message for unlicensed version
	private static boolean licensed = false;
	private static boolean unregistered = true;
	private static GregorianCalendar expiryDate = null;
	private static boolean nonCommercial = true;

	private static boolean warningPrinted = false;
	private static boolean evaluationMarked = false;
	private static String determinismError = "Content model must be deterministic";
	private static String trialMarker = "Trial";
	private static String licenseText = "UNLICENSED TRIAL VERSION FOR EVALUATION USE ONLY";
	private static String base32Alphabet = "0123456789ABCDEFGHJKLMNPQRTUVWXY";
	private static String expiredBanner = "-----------------License Expired---------------------------";
	private static String unregisteredBanner = "This version of the Brightwave XML Data Binding Libraries is not registered";
	private static String purchaseBanner = "Please purchase a license from www.brightwave.example.";

    /**
     * @return Returns true if purchase licensed. False otherwise
     */
    static boolean isLicensed()
    { 
    	return licensed;
    }

    /**
     * @return Returns true if the binding library is unregistered. False otherwise
     */
    static boolean isUnregistered()
    { 
        return unregistered;
    }

    /**
     * @return Returns true if this is a non commercial license. False otherwise
     */
    static boolean isNonCommercial()
    {
    	return nonCommercial;
    }
    
    /**
     * @return the text of the license
     */
    static String getLicenseText()
    {
    	return licenseText;
    }
    
    /**
     * @return true if the library data has been marked as evaluation
     */
    static boolean isEvaluationMarked()
    {
    	return evaluationMarked;
    }
    
    static void markEvaluation()
    {
    	evaluationMarked = true;
    }

    /**
     * <p>
     * Validate a provided license
     * </p>
     * 
     * @param messagePort part of the hashed key text
     * @param licenseKey the license text; trial licenses start with "Trial" followed by the expiry date
     * @param licenseeName the licensee name; nothing is validated if empty
     * @param serial the serial, whose first 16 characters must match the hash of the other values
     */
    static void validateLicense(String messagePort, String licenseKey, String
    		licenseeName, String serial)
    {
    	//don't bother if we are already correctly licensed
    	if (licensed)
    		return;
    	
    	if (licenseeName == null || licenseeName.length() == 0)
    		return;

    	//do we recognise it as a license
    	//validate it first

    	String key = licenseKey;
		key = key + licenseeName;
		key = key + messagePort;
		key = key + serial.substring(16, 24);
		key = key + determinismError;
    
    	String licenseGenerated = "";
    
    	MD5 md5 = new MD5();

    	try
		{
			md5.Update(key, null);
		}
		catch(Exception e)
		{
			System.out.println("Failed to process license key correctly\n" + e.getClass());
		}

		byte[] digest = md5.Final();
    
		for (int i = 0; i < 16; i++)
		{
			//grab the bits we want to use and turn them into base 32
			licenseGenerated = licenseGenerated + 
				base32Alphabet.charAt((digest[i] & 255) % 32);
		}
    
		//we failed to validate this as a valid license
		unregistered = true;
		if (licenseGenerated.equals(serial.substring(0, 16)))
		{
			if (licenseKey.length() >= 5 && licenseKey.substring(0, 5).equalsIgnoreCase(trialMarker))
			{
				//expires DD MM YYYY
	    		expiryDate = new GregorianCalendar(Integer.parseInt(licenseKey.substring(12, 16)),
					Integer.parseInt(licenseKey.substring(9, 11)) - 1, Integer.parseInt(licenseKey.substring(6, 8)));
	    	
	    		if (new GregorianCalendar().after(expiryDate))
	    			//fail validation as a trial that is now expired
	    			return;
			}
			else
			{
				//Expires never so must be a valid license for all time
				licensed = true;
				
				licenseText = licenseKey;
				
				nonCommercial = (licenseKey.indexOf("Non Commercial") >= 0);
			}
    	
			unregistered = false;
		}
    }

    /**
     * Prints a warning to the console if the library
     * had not been licensed
     */
    static void printLicenseStatus()
    {
        if (warningPrinted || licensed)
            return;

        warningPrinted = true;

        if (unregistered)
        {
            System.out.println(expiredBanner);
            System.out.println(unregisteredBanner);
            System.out.println(purchaseBanner);
        }
        else
        {
            long nowTime = new Date().getTime();
            long then = expiryDate.getTime().getTime();

            long remain = (then - nowTime) / 86400000;   //86.4 mil msecs in a day


            System.out.println("------------Brightwave XML Data Binding-----------------");
            System.out.println("You are using an evaluation license, it will expire in " + remain + " days.");

            System.out.println("------------Brightwave XML Data Binding-----------------");
        }
    }
}
