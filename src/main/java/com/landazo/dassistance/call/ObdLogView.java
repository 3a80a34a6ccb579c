/*
 * Fills a debug panel of text views with vehicle and phone readings. bindViews looks up seven log
 * views once. showObdData rewrites five of them from an ObdPacket, and showLocation rewrites the
 * GPS one. refreshSensorText rebuilds the sensor view from cached CPU temperature, battery
 * temperature and health, time-to-collision and lane-change values. Each method replaces the whole
 * text of its views rather than appending.
 */
package com.landazo.dassistance.call;

import android.os.BatteryManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.obd.ObdPacket;

import java.util.Calendar;

public class ObdLogView {
    private final String tag = "ObdLogView";

    private LinearLayout debugLayout = null;

    private TextView obdTimeView;
    private TextView obdFwView;
    private TextView statusView;
    private TextView drivingView;
    private TextView speedView;
    private TextView sensorView;
    private TextView gpsView;

    /**
     * -1 marks a value not yet received, and refreshSensorText omits a section while its value is
     * unset; the temperatures must be above 0 to show at all.
     */
    private int batteryTemp = -1;
    private int cpuTemp     = -1;
    private float ttc       = -1;
    private int laneChange  = -1;
    private int batteryStatus=0;

    public ObdLogView(View root) {
        bindViews(root);
    }

    private void refreshSensorText() {
        StringBuilder builder = new StringBuilder();

        // Only the first two digits of the CPU reading are shown, e.g. 45123 becomes "45°C". A
        // one-digit value such as 7 makes substring throw, and the raw "Phone CPU : 7" is used
        // instead.
        if(cpuTemp>0) {
            String buffer = String.valueOf(cpuTemp);
            try {
                builder.append("Phone CPU : ").append(buffer.substring(0,2));
                // Char 176 is the degree sign.
                builder.append(Character.toString ((char) 176)+"C");
            } catch (StringIndexOutOfBoundsException e) {
                builder.append("Phone CPU : "+cpuTemp);
            }
        }

        if(batteryTemp>0) {
            String healthText;

            // The status is compared with the BatteryManager health constants; any other value
            // shows "Unknown".
            switch(batteryStatus) {
                case BatteryManager.BATTERY_HEALTH_GOOD: healthText = "Good"; break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT: healthText = "Overheat"; break;
                case BatteryManager.BATTERY_HEALTH_DEAD: healthText = "Dead"; break;
                case BatteryManager.BATTERY_HEALTH_COLD: healthText = "Cold"; break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: healthText = "Over voltage"; break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: healthText = "Unspecified fail"; break;
                default:healthText = "Unknown"; break;
            }
            // The temperature is read as tenths of a degree, e.g. 312 → 31.2°C.
            builder.append("\nPhone Battery\n"+(batteryTemp/10f)+Character.toString ((char) 176)+"C  "+healthText);
        }

        // This newline is always appended, so the TTC and lane lines stay apart from the
        // temperature block even when a temperature is missing.
        builder.append("\n");

        if(ttc!=-1) {
            builder.append("\nTTC : "+ttc);
        }

        // 0 is shown as "0", 1 as Left and 2 as Right; any other value except -1 shows "Unknown".
        if(laneChange!=-1) {
            builder.append("\nLane change : ");
            switch (laneChange) {
                case 0: builder.append("0"); break;
                case 1: builder.append("Left"); break;
                case 2: builder.append("Right"); break;
                default: builder.append("Unknown"); break;
            }
        }

        sensorView.setText(builder.toString());
    } // refreshSensorText

    private void bindViews(View view) {
        debugLayout = (LinearLayout) view.findViewById(R.id.layout_debug);

        obdTimeView = (TextView) view.findViewById(R.id.txv_logprint0);
        obdFwView = (TextView) view.findViewById(R.id.txv_logprint1);
        statusView  = (TextView) view.findViewById(R.id.txv_logprint2);
        drivingView = (TextView) view.findViewById(R.id.txv_logprint3);
        speedView   = (TextView) view.findViewById(R.id.txv_logprint4);
        sensorView  = (TextView) view.findViewById(R.id.txv_logprint5);
        gpsView     = (TextView) view.findViewById(R.id.txv_logprint6);
    }

    /**
     * Stamps the text with the device's current time when called, then prints the raw coordinates
     * and the speed in whatever unit the caller passes.
     */
    public void showLocation(double latitude, double longitude, int speed) {
        Calendar c = Calendar.getInstance();
        String formattedDate = c.getTime().toString();

        StringBuilder builder = new StringBuilder();
        builder.append("Location change time : ");
        builder.append(formattedDate);
        builder.append("\nLatitude : ");
        builder.append(String.valueOf(latitude));
        builder.append("  Longitude : ");
        builder.append(String.valueOf(longitude));
        builder.append("  Speed : ");
        builder.append(String.valueOf(speed));


        gpsView.setText(builder.toString());
    } // showLocation

    /**
     * Both values are stored before redrawing, so the sensor text shows them together with the
     * cached temperatures.
     */
    public void setTtcAndLane(float ttc, int lane) {
        this.ttc = ttc;
        this.laneChange = lane;

        refreshSensorText();
    }

    /**
     * Unlike the other setters, this does not redraw; the new temperature appears on the next
     * setTtcAndLane or setBatteryState call.
     */
    public void setCpuTemp(int temp) {
        cpuTemp = temp;
    }
    public void setBatteryState(int temp, int status) {
        batteryTemp = temp;
        batteryStatus = status;

        refreshSensorText();
    }

    /**
     * The timestamp is taken once for the receive line, and mode is passed unchanged to the two
     * fuel formatters.
     */
    public void showObdData(ObdPacket packet, int mode) {
        Calendar c = Calendar.getInstance();
        String formattedDate = c.getTime().toString();

        {
            StringBuilder builder = new StringBuilder();
            builder.append("OBD received time : ");
            builder.append(formattedDate);
            obdTimeView.setText(builder.toString());
        }

        {
            StringBuilder builder = new StringBuilder();
            builder.append("OBD FW version ");
            builder.append(packet.getFirmwareVersion());
            builder.append("\n");
            builder.append(packet.getHexDump());
            obdFwView.setText(builder.toString());
        }

        {
            StringBuilder builder = new StringBuilder();
            builder.append("StartStopFlag : ");
            builder.append(packet.getStartStopFlag());
            builder.append("\nAccelerator : ");
            builder.append(packet.getAccelerator());
            builder.append("%");
            builder.append("\nBrake : ");
            builder.append(packet.getBrake());

            builder.append("\nGearPos : ");
            builder.append(packet.getGearPosition()); // gear Pos

            builder.append("\nGearLevel : ");
            builder.append(packet.getGearLevel()); // gear Level

            builder.append("\nSteeringRotation : ");
            builder.append(packet.getSteeringRotation());
            builder.append(Character.toString ((char) 176));

            // Light values 0–3 get names; anything else is printed as the raw number.
            switch(packet.getLightDirection()) {
                case 0: builder.append("\nLight : Off"); break;
                case 1: builder.append("\nLight : Left"); break;
                case 2: builder.append("\nLight : Right"); break;
                case 3: builder.append("\nLight : Emergency"); break;
                default: builder.append("\nLight : "+packet.getLightDirection()); break;
            }

            builder.append("\nBatteryVoltage : ");
            builder.append(packet.getBatteryVoltage());
            statusView.setText(builder.toString());
        } // 시동관련

        {
            StringBuilder builder = new StringBuilder();
            builder.append("Mileage : ");
            builder.append(packet.getMileage());

            builder.append("\nRunningTime : ");
            builder.append(packet.getRunningTime());

            builder.append("\nIdleTime : ");
            builder.append(packet.getIdleTime());

            builder.append("\nRPM : ");
            builder.append(packet.getSpeed());

            builder.append("\nMAF : ");
            builder.append(packet.getMaf()); // MAF value

            builder.append("\nFuelConsumption : ");
            builder.append(packet.formatFuelConsumption(mode));
            builder.append(" ml");

            builder.append("\nFuelEconomy : ");
            builder.append(packet.formatFuelEconomy(mode));
            builder.append(" km/L");
            drivingView.setText(builder.toString());
        } // driving

        {
            StringBuilder builder = new StringBuilder();
            builder.append("Speed : ");
            builder.append(packet.getSpeed());
            builder.append(" Km/h");
            speedView.setText(builder.toString());
        } // speed
    } // showObdData

    /**
     * Hiding uses GONE, so the panel also gives up its layout space; the null check covers a
     * layout without layout_debug.
     */
    public void setDebugVisible(boolean visible) {
        if(debugLayout!=null) {
            if(visible) debugLayout.setVisibility(View.VISIBLE);
            else debugLayout.setVisibility(View.GONE);
        }
    }
}
