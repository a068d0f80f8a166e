package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class VectorUtilTest {

    @Test
    public void runsScriptAndFormula() {
        Boot.start();
        Hashtable vars = new Hashtable();
        vars.put("jieduan", new IntValue(1));
        vars.put("count", new IntValue(2));
        VectorUtil script = new VectorUtil();
        script.loadFile("/unnamed/vectorutil.txt");
        script.run(vars);
        // max gives 7, the jieduan branch doubles it, the else branch is skipped
        assertEquals(14, ((IntValue) vars.get("n")).value);
        // the unknown function is reported and the next line still runs
        assertEquals(15, ((IntValue) vars.get("m")).value);

        Hashtable monster = new Hashtable();
        monster.put("g", new IntValue(5));
        assertEquals(202, ((IntValue) script.evaluate("g * 20 + (100 - g % 3) + 4", monster)).value);
    }
}
