/*
 * Runs the app from its first start: it must open the setup form, filled in from the time zone the
 * loader holds. Sending that form must land on the home page with the score and store the zone as
 * the timezone setting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void firstRunAsksForTheSettingsThenShowsHome() throws Exception {
        Phone.start();
        assertEquals("http://scores.example/cricket/ci/m/setup", Phone.url());
        PageItem field = Phone.item(0);
        assertEquals("tzoffset", field.name);
        assertEquals(HttpCacheLoader.getInstance().timezone, field.value, "the form is filled from the _tz the app sent");

        Phone.focus(1);
        Phone.go(() -> Phone.command(Phone.browser, "selectCommand"));

        assertEquals("http://scores.example/cricket/ci/m/home", Phone.url());
        assertTrue(Phone.text().contains("India 25/1 v Australia 20/1"), Phone.text());
        assertEquals(field.value, HttpCacheLoader.readSetting("timezone", null));
    }
}
