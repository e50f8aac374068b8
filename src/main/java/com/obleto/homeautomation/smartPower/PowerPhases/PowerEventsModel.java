/*
 * Holds one phase reading as three boxed Doubles for current, voltage and power, set through the
 * constructor or the setters and returned unchanged by the getters for the grid adapter to print.
 */
package com.obleto.homeautomation.smartPower.PowerPhases;

public class PowerEventsModel {
    private Double Current;
    private Double Voltage;
    private Double Power;

    public Double getCurrent() {
        return Current;
    }

    public Double getVoltage() {
        return Voltage;
    }

    public Double getPower() {
        return Power;
    }

    public void setCurrent(Double current) {
        Current = current;
    }

    public void setVoltage(Double voltage) {
        Voltage = voltage;
    }

    public void setPower(Double power) {
        Power = power;
    }


    public PowerEventsModel(Double current, Double voltage, Double power) {
        Current = current;
        Voltage = voltage;
        Power = power;
    }

}
