/*
 * Checks the parsing and formatting methods that Verbrauch and Widget each carry. It calls them
 * through reflection on one instance of each class and compares the results as text. Each
 * assertion is labelled with the class's simple name, so a failure names the copy that differs.
 * The tests cover unit conversion, splitting the carrier's raw text into value and unit, cutting
 * text out of the stored HTML, and the labels for amount left, time left and last update.
 */
package de.calmenix.mobildaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing and display rules, each run against both copies: Verbrauch's and Widget's. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Object[] copies = {new Verbrauch(), new Widget()};

    /** Calls the copy's public method of that name, and gives its result as text. */
    private static String call(Object copy, String name, Object... args) throws Exception {
        // getMethods also lists inherited public methods, and the first one with a matching name
        // is invoked. invoke unboxes the boxed arguments wherever a parameter is primitive.
        for (Method method : copy.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // String.valueOf turns a double result into text such as 1500.0, which is the form
                // the asserts compare.
                return String.valueOf(method.invoke(copy, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void calculateConvertsByThousandsAndGivesZeroForAnUnknownUnit() throws Exception {
        for (Object copy : copies) {
            String in = copy.getClass().getSimpleName();
            // Each step between GB, MB and KB is a factor of 1000: 1.5 GB is 1500 MB and 1 500 000
            // KB.
            assertEquals(in, "1500.0", call(copy, "calculate", 1.5, "GB", "MB"));
            assertEquals(in, "1500000.0", call(copy, "calculate", 1.5, "GB", "KB"));
            assertEquals(in, "1.5", call(copy, "calculate", 1500.0, "MB", "GB"));
            assertEquals(in, "1500.0", call(copy, "calculate", 1.5, "MB", "KB"));
            assertEquals(in, "1.5", call(copy, "calculate", 1500000.0, "KB", "GB"));
            assertEquals(in, "1.5", call(copy, "calculate", 1500.0, "KB", "MB"));
            assertEquals(in, "7.0", call(copy, "calculate", 7.0, "MB", "MB"));
            // A unit other than GB, MB or KB, here TB or the empty string, yields 0.0 rather than
            // an error.
            assertEquals(in, "0.0", call(copy, "calculate", 7.0, "TB", "MB"));
            assertEquals(in, "0.0", call(copy, "calculate", 7.0, "", "GB"));
        }
    }

    @Test
    public void valueAndUnitAreSplitFromTheRawText() throws Exception {
        for (Object copy : copies) {
            String in = copy.getClass().getSimpleName();
            // 1,5 GB gives the value 1.5 and the unit GB, because the German decimal comma is read
            // as a point.
            assertEquals(in, "1.5", call(copy, "getValue", "1,5 GB"));
            assertEquals(in, "GB", call(copy, "getUnit", "1,5 GB"));
            // Empty text yields 0.0 and an empty unit, which is what getBetween hands over when a
            // marker is missing.
            assertEquals(in, "0.0", call(copy, "getValue", ""));
            assertEquals(in, "", call(copy, "getUnit", ""));
        }
    }

    @Test
    public void getBetweenGivesTheTextBetweenTheMarkersOrNothing() throws Exception {
        for (Object copy : copies) {
            // getBetween reads the private htmlString field, so the test sets that field directly
            // instead of fetching a page.
            Field html = copy.getClass().getDeclaredField("htmlString");
            html.setAccessible(true);
            html.set(copy, "Tarif<br/><b> 5 GB</b><br/>");
            String in = copy.getClass().getSimpleName();
            // The start marker ends with the blank, so the result has no leading space.
            assertEquals(in, "5 GB", call(copy, "getBetween", "Tarif<br/><b> ", "</b><br/>"));
            // A missing start marker or a missing end marker each give the empty string.
            assertEquals(in, "", call(copy, "getBetween", "Nutzung<br/><b>", "</b><br/>"));
            assertEquals(in, "", call(copy, "getBetween", "Tarif<br/><b> ", "</div>"));
        }
    }

    @Test
    public void amountLeftIsShownInTheSmallestFittingUnit() throws Exception {
        for (Object copy : copies) {
            String in = copy.getClass().getSimpleName();
            // GB is used from 1 GB up. 0,45 GB falls to MB, and 0,0005 GB, only 0,5 MB, falls to
            // KB. Every amount gets two decimals with a comma.
            assertEquals(in, "3,80 GB verfügbar", call(copy, "generateProgressString", 3.8, 3800.0, 3800000.0));
            assertEquals(in, "1,00 GB verfügbar", call(copy, "generateProgressString", 1.0, 1000.0, 1000000.0));
            assertEquals(in, "450,00 MB verfügbar", call(copy, "generateProgressString", 0.45, 450.0, 450000.0));
            assertEquals(in, "500,00 KB verfügbar", call(copy, "generateProgressString", 0.0005, 0.5, 500.0));
        }
    }

    @Test
    public void timeLeftIsCountedInDaysToTheEndOfThePeriod() throws Exception {
        // The period ends outside December, so that a start on 01.12. lies in the year before.
        int daysLeft = Host.day(10, "MM").equals("12") ? 50 : 10;
        // Three ways of writing the period start, with no year, with a year, and the fixed 01.12.,
        // must give the same count, since the days left follow the end date.
        for (Object copy : copies) {
            String in = copy.getClass().getSimpleName();
            String expected = "von 5 GB für " + daysLeft + " Tage";
            assertEquals(in, expected, call(copy, "generateProgressString2", "5 GB",
                    Host.day(-20, "dd.MM.") + " - " + Host.day(daysLeft, "dd.MM.yyyy")));
            assertEquals(in, expected, call(copy, "generateProgressString2", "5 GB",
                    Host.day(-20, "dd.MM.yyyy") + " - " + Host.day(daysLeft, "dd.MM.yyyy")));
            assertEquals(in, expected, call(copy, "generateProgressString2", "5 GB",
                    "01.12. - " + Host.day(daysLeft, "dd.MM.yyyy")));
            // An empty tariff or an empty period gives an empty label.
            assertEquals(in, "", call(copy, "generateProgressString2", "", Host.period(10)));
            assertEquals(in, "", call(copy, "generateProgressString2", "5 GB", ""));
        }
    }

    @Test
    public void lessThanTwoDaysLeftIsCountedInHours() throws Exception {
        for (Object copy : copies) {
            String in = copy.getClass().getSimpleName();
            // The period ends tomorrow: 24 to 48 hours are left.
            String tomorrow = call(copy, "generateProgressString2", "5 GB", Host.period(1));
            // Under two days the label counts hours. The pattern allows any count from 25 to 48,
            // because the exact figure depends on the time of the run.
            assertTrue(in + ": " + tomorrow, tomorrow.matches("von 5 GB für (2[5-9]|3\\d|4[0-8]) Stunden"));
            // The period ended yesterday: no hour is left, which reads in the singular.
            String ended = call(copy, "generateProgressString2", "5 GB", Host.period(-1));
            // A period that has ended gives zero or a negative count, written with the singular
            // Stunde.
            assertTrue(in + ": " + ended, ended.matches("von 5 GB für -?\\d+ Stunde"));
        }
    }

    @Test
    public void lastModifiedIsShownInGmtPlusOne() throws Exception {
        for (Object copy : copies) {
            // Nothing is stored in this test, so the time shown is the epoch, 00:00 UTC, which
            // reads as 01:00 in GMT+1.
            assertEquals(copy.getClass().getSimpleName(), "Aktualisiert am 01.01.1970 um 01:00",
                    call(copy, "generateLastModifiedString"));
        }
    }
}
