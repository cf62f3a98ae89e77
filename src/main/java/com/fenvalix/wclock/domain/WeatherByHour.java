package com.fenvalix.wclock.domain;

import java.util.List;

public class WeatherByHour {

	private List<Weather> forecast;

    public WeatherByHour(List<Weather> forecast) {
        this.forecast = forecast;
    }

    /**
     * Returns null when nothing lies within the window, also for an empty list.
     */
    public Weather getWeather(long ts) {


        long diff = 1000000000l;

        Weather left = null;
        Weather right = null;
		
		// Keep the closest forecast and the previously closest one, within 7 hours of ts
		for (Weather weather : forecast) {
            long absDiff = Math.abs(weather.getTimestamp() - ts);
			// Right is the candidate that was closest before left replaced it, so it depends on
			// list order and may lie on the same side of ts.
			if (absDiff < diff && absDiff < 7 * 3600) {
				right = left;
				left = weather;
                diff = absDiff;
			}
		}

		// The closest forecast on the other side of ts, within 7 hours, takes the place of right,
		// so ts is interpolated between the forecasts around it rather than extrapolated.
		diff = 7 * 3600;
		for (Weather weather : forecast) {
            long absDiff = Math.abs(weather.getTimestamp() - ts);
			if (left != null && (weather.getTimestamp() - ts) * (left.getTimestamp() - ts) < 0 && absDiff < diff) {
				right = weather;
                diff = absDiff;
			}
		}

        Weather res;

		if (left == null) {
			res = null;
        } else if (right == null) {
			res = new Weather(ts, left.getCondition(), left.getCloudCoverage(), left.getTemperature());
        } else {

            // Linearly interpolate the temperature between the two forecasts
            float temperatureIncrement;
            float baseTemperature;
            float interpolationRatio;
            if (left.getTimestamp() > right.getTimestamp()) {
                temperatureIncrement = left.getTemperature() - right.getTemperature();
                baseTemperature = right.getTemperature();
                // Candidates never share a timestamp because equal distance never replaces, so the
                // divisor is non-zero. Example: 280 at 0, 290 at 3600, ts 1800 gives 285.
                interpolationRatio = (float) (ts - right.getTimestamp()) / (float) (left.getTimestamp() - right.getTimestamp());
            } else {
                temperatureIncrement = right.getTemperature() - left.getTemperature();
                baseTemperature = left.getTemperature();
                interpolationRatio = (float) (ts - left.getTimestamp()) / (float) (right.getTimestamp() - left.getTimestamp());
            }

            res = new Weather(ts, left.getCondition(), left.getCloudCoverage(), baseTemperature + (interpolationRatio * temperatureIncrement));
        }

        return res;
	}

}
