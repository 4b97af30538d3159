/*
 * Starts a new game from the main menu and pages the opening story, with LEFT_SOFT and FIRE each
 * advancing storyLine by one. RIGHT_SOFT then skips into the campaign menu at state 22. The fresh
 * campaign holds progress 0, 5, 0 in the city, year and season bytes that the other tests read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theStoryPagesOnAndIsSkippedIntoTheCampaignMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.tickUntil(38);
        assertEquals(0, ((Byte) Phone.get("storyLine")).intValue());
        final String first = Phone.text();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, ((Byte) Phone.get("storyLine")).intValue());
        Phone.press(Phone.FIRE);
        assertEquals(2, ((Byte) Phone.get("storyLine")).intValue());
        assertEquals(38, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.state());
        assertArrayEquals(new byte[] {0, 5, 0}, (byte[]) Phone.get("progress"));
        assertEquals("\u653b\u6253\u5b98\u6e21", ((String[]) Phone.get("menuItems"))[0]);
        assertEquals("\u4e1c\u6c49\u672b\u5e74", first.substring(0, 4));
    }
}
