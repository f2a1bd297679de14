package std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelfTestTest {

    @Test
    public void selfTestProgramEndsWithoutLogicBroken() {
        // std.Test throws "logic broken" when a match takes the wrong arm
        std.Test.main(new String[0]);
    }

    @Test
    public void resultPassesErrorsAndValuesThroughTheChains() {
        Result<String, Integer> err = Result.err(7);
        assertEquals(Integer.valueOf(7), err.ifOk(s -> Result.ok(s.length())).getErr());
        assertEquals("7", err.ifErr(code -> Result.<String, None>ok("" + code)).get());
        assertEquals("default", err.get("default"));
        assertTrue(Optional.some(null).isEmpty());
    }

    @Test(expected = Panic.class)
    public void getOnAnErrorPanics() {
        Result.err("broken").get();
    }
}
