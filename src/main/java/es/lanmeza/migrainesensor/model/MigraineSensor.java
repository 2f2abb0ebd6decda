/*
 * Holds one location's latest weather readings and turns a series of pressure readings into a
 * migraine risk level. New data enters through setPressure, which replaces any jump over 20 with
 * the stored value and updates the up/stable/down trend. It also moves the anchor reading
 * (last_pressure, last_time) when the direction turns, and appends to a history of at most 24
 * entries. The derived getters measure change since that anchor: absolute difference, whole hours
 * elapsed and their ratio; getRisk combines them. The object moves through a Parcel whose write
 * and read order must match, and newVersion returning null marks this as the newest saved form.
 */
package es.lanmeza.migrainesensor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class MigraineSensor implements Parcelable, Serializable, Versionable {
    public final static float SEA_LEVEL_PRESSURE = 1013;
    public final static float HIGH_PRESSURE = 1022;
    public final static float MEDIUM_PRESSURE = 1015;
    /**
     * Of these constants only LOW_PRESSURE is read in this file: getRisk treats a falling reading
     * at or below it as HIGH after a drop of just 4.
     */
    public final static float LOW_PRESSURE = 1009;

    /**
     * Overwritten with the current epoch milliseconds on each setPressure call, so it tracks the
     * latest reading rather than staying fixed.
     */
    private long id;
    private String cityName;
    private String cityId;
    private String icon;

    private long time;
    private float temperature;
    private float humidity;
    private float pressure;
    //1 for up, 0 for stable, -1 for down
    private int pressure_trend;
    private float wind;

    public enum PressureTrend {
        INCREASING, STABLE, DECREASING
    }

    public enum MigraineLevel {
        LOW, MEDIUM, HIGH
    }

    /**
     * Starts as LOW, but can come back null from a parcel that carried -1.
     */
    private MigraineLevel userMigraineLevel;

    //each entry is {time, pressure}
    private ArrayList<float[]> historic_pressure;

    /**
     * Anchor of the current trend run: the reading and time just before the direction last
     * changed; getPressure_diff, getPressure_diff_hours, getMediumPressure and getPressure_speed
     * all measure from here.
     */
    private float last_pressure;
    private long last_time;

    public MigraineSensor() {
        this.id = 0;
        this.cityName = "";
        this.cityId = "";
        this.icon = "";
        this.time = 0;
        this.temperature = 0;
        this.humidity = 0;
        this.pressure = 0;
        this.pressure_trend = 0;
        this.wind = 0;
        this.userMigraineLevel = MigraineLevel.LOW;
        this.historic_pressure = new ArrayList<>();
        this.last_pressure = 0;
        this.last_time = 0;
    }

    /**
     * The history list is stored as given, not copied, so the caller and this object share it.
     */
    public MigraineSensor(long id, String cityName, String cityId, String icon, long time, float temperature, float humidity,
                          float pressure, int pressure_trend, float wind, MigraineLevel userMigraineLevel,
                          ArrayList<float[]> historic_pressure, float last_pressure, long last_time) {
        this.id = id;
        this.cityName = cityName;
        this.cityId = cityId;
        this.icon = icon;
        this.time = time;
        this.temperature = temperature;
        this.humidity = humidity;
        this.pressure = pressure;
        this.pressure_trend = pressure_trend;
        this.wind = wind;
        this.userMigraineLevel = userMigraineLevel;
        this.historic_pressure = historic_pressure;
        this.last_pressure = last_pressure;
        this.last_time = last_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
        id = now;
        // A stored pressure of zero means no reading yet: the first value seeds pressure, anchor
        // and both times, and the equality branch below then sets the trend to 0.
        if (this.pressure == 0) {
            this.last_pressure = this.pressure = pressure;
            this.time = this.last_time = now;
        }
        // A jump of more than 20 is swapped for the stored value, so it counts as stable and is
        // still logged; 1012 followed by 1040 leaves 1012.
        if (Math.abs(this.pressure - pressure) > 20) {
            pressure = this.pressure;
        }
        if (pressure > this.pressure) {
            // Trend was stable or falling, so a rise starts a new run and the anchor moves to the
            // previous reading. The stable branch leaves the anchor alone, so rise, pause, rise
            // counts as one run: 1010, 1012, 1012, 1014 gives a difference of 4 from 1010.
            if (pressure_trend <= 0) {
                this.last_pressure = this.pressure;
                this.last_time = time;
            }
            pressure_trend = 1;
        } else if (pressure < this.pressure) {
            if (pressure_trend >= 0) {
                this.last_pressure = this.pressure;
                this.last_time = time;
            }
            pressure_trend = -1;
        } else {
            pressure_trend = 0;
        }
        this.pressure = pressure;
        time = now;
        // Time is kept as a float in each {time, pressure} pair; once there are more than 24
        // entries the oldest is dropped.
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
        // Long division truncates before the float conversion: 10,799,999 ms gives 2, so getRisk's
        // three-hour gate needs a full 10,800,000 ms.
        return (time - last_time) / (60 * 60 * 1000);
    }

    public float getMediumPressure() {
        // Midpoint of the current and anchor readings, e.g. 1014 and 1008 give 1011.
        return (this.pressure + this.last_pressure) / 2;
    }

    public float getPressure_speed() {
        // The guard avoids dividing by zero in the first whole hour; 5 over 4 hours gives 1.25.
        if (getPressure_diff_hours() > 0) return getPressure_diff() / getPressure_diff_hours();
        return 0;
    }

    public ArrayList<float[]> getHistoric_pressure() {
        return historic_pressure;
    }

    public MigraineLevel getRisk() {
        // Nothing counts before three whole hours since the anchor, and the first matching check
        // wins. A fall from 1014 to 1008 is under 10, but is falling, at or under 1009 and at
        // least 4, so HIGH; the same fall from 1020 to 1014 is MEDIUM via the difference of 6.
        if (getPressure_diff_hours() >= 3) {
            if (getPressure_diff() >= 10) {
                return MigraineLevel.HIGH;
            } else if (pressure_trend == -1 && pressure <= LOW_PRESSURE && getPressure_diff() >= 4) {
                return MigraineLevel.HIGH;
            } else if (getPressure_diff() >= 6) {
                return MigraineLevel.MEDIUM;
            } else if (getPressure_speed() >= 1) {
                return MigraineLevel.MEDIUM;
            } else {
                return MigraineLevel.LOW;
            }
        }
        return MigraineLevel.LOW;
    }

    public MigraineLevel getUserMigraineLevel() {
        return userMigraineLevel;
    }

    public void setUserMigraineLevel(MigraineLevel userMigraineLevel) {
        this.userMigraineLevel = userMigraineLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reads in the Parcel constructor must follow this exact order; id goes out through
        // writeValue as a boxed Long and comes back by cast.
        dest.writeValue(this.id);
        dest.writeString(this.cityName);
        dest.writeString(this.cityId);
        dest.writeString(this.icon);
        dest.writeLong(this.time);
        dest.writeFloat(this.temperature);
        dest.writeFloat(this.humidity);
        dest.writeFloat(this.pressure);
        dest.writeInt(this.pressure_trend);
        dest.writeFloat(this.wind);
        // The level travels as its ordinal, or -1 for null, so reordering MigraineLevel constants
        // changes how parcels decode.
        dest.writeInt(this.userMigraineLevel == null ? -1 : this.userMigraineLevel.ordinal());
        dest.writeList(this.historic_pressure);
        dest.writeFloat(this.last_pressure);
        dest.writeLong(this.last_time);
    }

    protected MigraineSensor(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.cityName = in.readString();
        this.cityId = in.readString();
        this.icon = in.readString();
        this.time = in.readLong();
        this.temperature = in.readFloat();
        this.humidity = in.readFloat();
        this.pressure = in.readFloat();
        this.pressure_trend = in.readInt();
        this.wind = in.readFloat();
        int tmpUserMigraineLevel = in.readInt();
        this.userMigraineLevel = tmpUserMigraineLevel == -1 ? null : MigraineLevel.values()[tmpUserMigraineLevel];
        this.historic_pressure = new ArrayList<float[]>();
        in.readList(this.historic_pressure, float[].class.getClassLoader());
        this.last_pressure = in.readFloat();
        this.last_time = in.readLong();
    }

    public static final Parcelable.Creator<MigraineSensor> CREATOR = new Parcelable.Creator<MigraineSensor>() {
        @Override
        public MigraineSensor createFromParcel(Parcel source) {
            return new MigraineSensor(source);
        }

        @Override
        public MigraineSensor[] newArray(int size) {
            return new MigraineSensor[size];
        }
    };

    @Override
    public Object newVersion(Object oldVersion) {
        // Null tells callers there is no newer form to convert into.
        return null;
    }
}
