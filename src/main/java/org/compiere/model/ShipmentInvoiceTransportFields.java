/*
 * Copies a fixed set of transport columns, such as dates, shipper, driver and plates, from a
 * shipment to its invoice or back again.
 */
package org.compiere.model;

/** Propagates transport data between a shipment and its sales invoice. */
public final class ShipmentInvoiceTransportFields
{
    /**
     * Both documents must have every column listed here.
     */
    private static final String[] COLUMN_NAMES=new String[]{
        "AJ_TransportDateTime","AJ_TransportArrivalDate","M_Shipper_ID",
        "AJ_TransporterValue","AJ_DriverValue","AJ_DriverName",
        "AJ_VehiclePlate","AJ_TrailerPlate"};

    private ShipmentInvoiceTransportFields()
    {
    }

    public static void copyFromShipment(MInOut shipment,MInvoice invoice)
    {
        copy(shipment,invoice);
    }

    public static void copyFromInvoice(MInvoice invoice,MInOut shipment)
    {
        copy(invoice,shipment);
    }

    /**
     * Overwrites each target value, null included, without saving the target.
     */
    private static void copy(PO source,PO target)
    {
        for (String columnName:COLUMN_NAMES)
            target.set_ValueOfColumn(columnName,source.get_Value(columnName));
    }
}
