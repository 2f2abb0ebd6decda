/*
 * Older form of the sensor record with no id and no user migraine level, whose newVersion turns it
 * into a MigraineSensor. The flow matches MigraineSensor: setPressure swaps jumps over 20 for the
 * stored value, tracks the trend and its anchor reading, and keeps up to 24 history pairs. The
 * getters measure change since that anchor. It differs in how stable readings move the anchor and
 * in getRisk, which looks only at pressure speed. Its Parcel layout has its own write and read
 * order, which must match and is not interchangeable with MigraineSensor's.
 */
package es.lanmeza.migrainesensor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class MigraineSensor0 implements Parcelable, Serializable, Versionable {
    private String cityName;
    private String cityId;
    private String icon;

    private long time;
    private float temperature;
    private float humidity;
    private float pressure;
    private int pressure_trend;
    private float wind;

    public enum PressureTrend {
        INCREASING, STABLE, DECREASING
    }

    public enum MigraineLevel {
        LOW, MEDIUM, HIGH
    }

    //each entry is {time, pressure}
    private ArrayList<float[]> historic_pressure;

    /**
     * Anchor of the current trend run, from which the difference, hours and speed getters measure.
     */
    private float last_pressure;
    private long last_time;

    public MigraineSensor0() {
        this.cityName = "";
        this.cityId = "";
        this.icon = "";
        this.time = 0;
        this.temperature = 0;
        this.humidity = 0;
        this.pressure = 0;
        this.pressure_trend = 0;
        this.wind = 0;
        this.historic_pressure = new ArrayList<>();
        this.last_pressure = 0;
        this.last_time = 0;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        long now = System.currentTimeMillis();
        // Zero means no reading yet, so the first value seeds pressure, anchor and times.
        if (this.pressure == 0) {
            this.last_pressure = this.pressure = pressure;
            this.time = this.last_time = now;
        }
        if (Math.abs(this.pressure - pressure) > 20) {
            pressure = this.pressure;
        }
        if (pressure > this.pressure) {
            // With the trend limited to -1, 0 and 1, this test and the one for falling match
            // MigraineSensor's `<= 0` and `>= 0`.
            if (pressure_trend < 1) {
                this.last_pressure = this.pressure;
                this.last_time = time;
            }
            pressure_trend = 1;
        } else if (pressure < this.pressure) {
            if (pressure_trend > -1) {
                this.last_pressure = this.pressure;
                this.last_time = time;
            }
            pressure_trend = -1;
        } else {
            // Here a stable reading moves the anchor when the previous one was already stable. For
            // 1010, 1012, 1012, 1012 the anchor is 1010 through the first repeat (trend goes from
            // 1 to 0), then becomes 1012 on the second.
            if (pressure_trend == 0) {
                this.last_pressure = this.pressure;
                this.last_time = time;
            }
            pressure_trend = 0;
        }
        this.pressure = pressure;
        time = now;
        float[] historic = {time, this.pressure};
        historic_pressure.add(historic);
        if (historic_pressure.size() > 24) {
            historic_pressure.remove(0);
        }
    }

    public int getPressure_trend() {
        return pressure_trend;
    }

    public void setPressure_trend(int pressure_trend) {
        this.pressure_trend = pressure_trend;
    }

    public float getWind() {
        return wind;
    }

    public void setWind(float wind) {
        this.wind = wind;
    }

    public float getPressure_diff() {
        return Math.abs(pressure - last_pressure);
    }

    /**
     * @return the number of whole hours that it took to change pressure in getPressure_diff() mb
     */
    public float getPressure_diff_hours() {
        // Truncates to whole hours before the float conversion, so 2.99 hours reads as 2.
        return (time - last_time) / (60 * 60 * 1000);
    }

    public float getPressure_speed() {
        if (getPressure_diff_hours() > 0) return getPressure_diff() / getPressure_diff_hours();
        return 0;
    }

    public ArrayList<float[]> getHistoric_pressure() {
        return historic_pressure;
    }

    /**
     * Only speed decides once three whole hours have passed: 4 over 3 hours is about 1.33, HIGH; 3
     * over 3 hours is 1.0, MEDIUM; anything earlier is LOW.
     */
    public MigraineSensor0.MigraineLevel getRisk() {
        if (getPressure_diff_hours() >= 3) {
            if (getPressure_speed() >= 1.25) {
                return MigraineLevel.HIGH;
            } else if (getPressure_speed() >= 1) {
                return MigraineLevel.MEDIUM;
            } else {
                return MigraineLevel.LOW;
            }
        }
        return MigraineLevel.LOW;
    }

    @Override
    public Object newVersion(Object oldVersion) {
        // The old form has no id or user level, so the copy gets 0 and LOW; the history list is
        // handed over as the same reference.
        return new MigraineSensor(0L, cityName, cityId, icon, time, temperature, humidity, pressure,
                pressure_trend, wind, MigraineSensor.MigraineLevel.LOW, historic_pressure, last_pressure, last_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor below; there is no id or level field, unlike
        // the MigraineSensor layout.
        dest.writeString(this.cityName);
        dest.writeString(this.cityId);
        dest.writeString(this.icon);
        dest.writeLong(this.time);
        dest.writeFloat(this.temperature);
        dest.writeFloat(this.humidity);
        dest.writeFloat(this.pressure);
        dest.writeInt(this.pressure_trend);
        dest.writeFloat(this.wind);
        dest.writeList(this.historic_pressure);
        dest.writeFloat(this.last_pressure);
        dest.writeLong(this.last_time);
    }

    protected MigraineSensor0(Parcel in) {
        this.cityName = in.readString();
        this.cityId = in.readString();
        this.icon = in.readString();
        this.time = in.readLong();
        this.temperature = in.readFloat();
        this.humidity = in.readFloat();
        this.pressure = in.readFloat();
        this.pressure_trend = in.readInt();
        this.wind = in.readFloat();
        this.historic_pressure = new ArrayList<float[]>();
        in.readList(this.historic_pressure, float[].class.getClassLoader());
        this.last_pressure = in.readFloat();
        this.last_time = in.readLong();
    }

    public static final Parcelable.Creator<MigraineSensor0> CREATOR = new Parcelable.Creator<MigraineSensor0>() {
        @Override
        public MigraineSensor0 createFromParcel(Parcel source) {
            return new MigraineSensor0(source);
        }

        @Override
        public MigraineSensor0[] newArray(int size) {
            return new MigraineSensor0[size];
        }
    };
}
