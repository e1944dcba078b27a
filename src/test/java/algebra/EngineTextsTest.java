package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvivo.Algemator.AppLocalizationUtil;
import com.lanvivo.Algemator.R;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The texts the engine looks up by name: every name its code passes is a string resource, and a
 * calculator's result reads as words with its numbers in place.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTextsTest {

    /**
     * A text's name: words joined by underscores ending in a number, possibly twice as in
     * cas_fractions_13_cas_fractions_14. Every literal of this shape in the engine is a lookup.
     */
    private static final Pattern KEY = Pattern.compile("\"([A-Za-z]+(?:_[A-Za-z]+)*_[0-9]+(?:_[0-9]+)?"
            + "(?:_[A-Za-z]+(?:_[A-Za-z]+)*_[0-9]+(?:_[0-9]+)?)*)\"");

    @Test
    public void everyKeyTheEngineNamesHasAText() throws IOException {
        Set<String> keys = new TreeSet<>();
        Set<String> missing = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        for (File file : new File("src/main/java/algebra").listFiles((dir, name) -> name.endsWith(".java"))) {
            Matcher key = KEY.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (key.find()) {
                keys.add(key.group(1));
                // A result of -1 means no string resource has that name.
                if (AppLocalizationUtil.getResId(key.group(1), R.string.class) == -1) {
                    missing.add(file.getName() + ": " + key.group(1));
                }
            }
        }
        // The lower bound keeps the check below from passing when the path or pattern matches
        // nothing.
        assertTrue("keys found: " + keys.size(), keys.size() > 600);
        // Comparing against the empty set makes a failure list every missing key together with its
        // file.
        assertEquals(Collections.emptySet(), missing);
    }

    /** The single-field calculator's engine entry for written addition, b_add on 123+456. */
    @Test
    public void writtenAdditionReadsAsWordsWithItsNumbers() throws CalculationException {
        ArrayList<OutputItem> steps = new ArrayList<>(LinearAlgebraSteps.explainBasicArithmetic("123+456", "b_add", "Addition").steps);
        // the sum row of the written addition comes last, its digits padded into columns
        String sum = steps.get(steps.size() - 1).fallbackText.replace("_{\\color{#00000000}{0}}", "");
        assertEquals("579", sum);
        for (int i = 0; i < steps.size(); i++) {
            // Substeps are appended to the list being walked, and the size is read again each
            // pass, so nested groups are checked too.
            if (steps.get(i) instanceof StepWithSubsteps) steps.addAll(((StepWithSubsteps) steps.get(i)).substeps);
            String text = steps.get(i).getText();
            // A lowercase letter followed by an underscore and a digit means a name was shown
            // instead of its text.
            assertFalse(text, text.matches(".*[a-z]_\\d.*"));
            // A subtitle of more than three characters rules out an empty or bare placeholder
            // heading.
            if (steps.get(i).itemType == StepType.Subtitle) assertTrue(text.length() > 3);
        }
    }
}
