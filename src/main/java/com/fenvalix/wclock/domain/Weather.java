/*
 * Holds one weather reading: a condition, a timestamp, a temperature kept in Kelvin, and optional
 * cloud, humidity, wind, snow and rain values. The fields are public and also reachable through
 * accessors, and getCelesiusTemperature turns the Kelvin value into the unit chosen by settings or
 * by the locale.
 */
package com.fenvalix.wclock.domain;

import com.fenvalix.wclock.context.AppContext;

import java.util.Locale;

public class Weather {

	public Condition condition;
	public long timestamp;
	public float temperature;
    /**
     * Stays 0 unless the four-argument constructor or setCloudCoverage supplies it.
     */
    public int cloudCoverage;
    public int humidity;
    public float windSpeed;
    public float snow;
    public float rain;
    public String desc;
    public String place;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public static enum Condition {
		CLEAR, CLOUD, RAIN, STORM, SNOW, OVERCAST, FOG, MIST, DRIZZLE, SMOKE
	}
	
	public Weather(long timestamp, Condition condition, int cloudCoverage, float temperature) {
		this.condition = condition;
		this.temperature = temperature;
		this.timestamp = timestamp;
        this.cloudCoverage = cloudCoverage;
	}

    public Weather(long timestamp, Condition condition, float temperature) {
        this.condition = condition;
        this.temperature = temperature;
        this.timestamp = timestamp;
    }

    public Weather(long timestamp, String condition, float temperature) {
        // Condition.valueOf needs the exact constant name, such as "RAIN"; any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.condition = Condition.valueOf(condition);
        this.temperature = temperature;
        this.timestamp = timestamp;
    }

    public Condition getCondition() {
		return condition;
	}

    public static enum Deg {
        C, F,K
    }

    // Temperature is stored in Kelvin; converts it to the unit chosen in settings or implied by the locale
    public int getCelesiusTemperature() {

        // Celsius is the default, except that a default locale whose ISO3 country is USA starts
        // with Fahrenheit.
        Deg degrees = Deg.C;
        if (Locale.getDefault().getISO3Country().equals("USA")) {
            degrees = Deg.F;
        }

        // A setting of 1, 2 or 3 replaces the locale choice with C, F or K; any other value keeps
        // the locale choice.
        if (AppContext.settings().getDegrees() > 0) {
            switch (AppContext.settings().getDegrees()) {
                case 1:
                    degrees = Deg.C; break;
                case 2:
                    degrees = Deg.F; break;
                case 3:
                    degrees = Deg.K; break;
            }
        }

		// For 293.15 K, F gives round(20 * 9 / 5 + 32) = 68 and K gives 293, while C falls through
		// to the final return and gives 20, so the result is in whichever unit was chosen.
		switch (degrees) {
            case F:
                return (int) Math.round((temperature - 273.15) * 9 / 5 + 32);
            case K:
                return Math.round(temperature);
            case C:
        }
        return (int) Math.round(temperature - 273.15);
	}

	public long getTimestamp() {
		return timestamp;
	}

    public float getTemperature() {
        return temperature;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setCloudCoverage(int cloudCoverage) {
        this.cloudCoverage = cloudCoverage;
    }

    public int getCloudCoverage() {
        return cloudCoverage;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public int getHumidity() {
        return humidity;
    }

    @Override
    public String toString() {
        // The temperature here stays in Kelvin, for example 1000:RAIN:280.5.
        return timestamp + ":" + condition + ":" + temperature;
    }

    public float getSnow() {
        return snow;
    }

    public void setSnow(float snow) {
        this.snow = snow;
    }

    public float getRain() {
        return rain;
    }

    public void setRain(float rain) {
        this.rain = rain;
    }
}
