// Stand-in for the Open-Meteo forecast service (GET v1/forecast, as utils/WeatherClient asks it): the daily
// forecast for the days asked for from the stand-in's today, computed from latitude, longitude and date (a
// temperature falling with latitude, a season by hemisphere and day of year, a day's own variation and weather).
package com.pelratec.standin.server;

import static com.pelratec.standin.server.StandInServer.json;
import static com.pelratec.standin.server.StandInServer.map;

import com.pelratec.standin.server.StandInServer.Call;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;

final class Forecast implements StandInServer.Route {
    /** Open-Meteo weather codes: clear, mainly clear, partly cloudy, overcast, fog, drizzle, rain, snow, showers, thunderstorm. */
    private static final int[] CODES = {0, 1, 2, 3, 45, 51, 61, 71, 80, 95};

    @Override
    public MockResponse handle(Call c) {
        if (!c.path.equals("v1/forecast")) return null;
        double lat = Double.parseDouble(c.query("latitude")), lon = Double.parseDouble(c.query("longitude"));
        List<Object> time = new ArrayList<>(), max = new ArrayList<>(), min = new ArrayList<>(), mean = new ArrayList<>(),
                code = new ArrayList<>();
        for (int i = 0; i < Math.min(16, c.intQuery("forecast_days", 7)); i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            Random r = new Random(Objects.hash(lat, lon, day.toString()));
            // Made-up values, fixed per place and day; Open-Meteo returns model forecasts.
            double t = 28 - 0.4 * Math.abs(lat) - 0.25 * lat * Math.cos(2 * Math.PI * (day.getDayOfYear() - 15) / 365.25)
                    + 6 * r.nextDouble() - 3, spread = 4 + 6 * r.nextDouble();
            int w = CODES[r.nextInt(CODES.length)];
            time.add(day.toString());
            mean.add(tenth(t));
            max.add(tenth(t + spread / 2));
            min.add(tenth(t - spread / 2));
            code.add(t < 0 && w >= 51 ? 71 : t >= 0 && w == 71 ? 61 : w); // below freezing it falls as snow
        }
        // Open-Meteo returns only the series named in "daily"; this always gives all five.
        return json(map("latitude", lat, "longitude", lon, "daily", map("time", time, "temperature_2m_max", max,
                "temperature_2m_min", min, "temperature_2m_mean", mean, "weathercode", code)));
    }

    private static double tenth(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
