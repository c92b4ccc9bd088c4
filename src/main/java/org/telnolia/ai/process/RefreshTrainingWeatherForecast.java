/*
 * Server process that refreshes the stored training forecast for the current user in the process
 * transaction and reports that day's minimum and maximum. It refuses any client other than System.
 */
package org.telnolia.ai.process;

import org.telnolia.ai.training.TrainingWeatherForecast;
import org.compiere.process.SvrProcess;

/** Refreshes the training forecast; runs only from System. */
public class RefreshTrainingWeatherForecast extends SvrProcess {
  @Override
  protected void prepare() {}

  @Override
  protected String doIt() throws Exception {
    if (getAD_Client_ID() != 0)
      throw new SecurityException("El pronóstico se actualiza desde System.");
    TrainingWeatherForecast.Day forecast =
        TrainingWeatherForecast.refresh(getAD_User_ID(), get_TrxName());
    return "Pronóstico de Santiago actualizado. Mín. "
        + forecast.minimum()
        + " °C · Máx. "
        + forecast.maximum()
        + " °C.";
  }
}
