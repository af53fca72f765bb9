/*
 * Builds palette entries and a three-entry palette as dynamic proxies and checks the order in
 * which PaletteUpdateHelper hands out entries: in palette order, skipping the one already in the
 * style set, and coming back to it once the others are used.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.ThemeObject;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

public class PaletteUpdateHelperTest {

    private static PaletteEntry entry() {
        // Each entry proxy equals only itself and hashes by identity, and every other method
        // returns null, so entries tell apart by identity alone.
        return (PaletteEntry) Proxy.newProxyInstance(PaletteEntry.class.getClassLoader(), new Class<?>[] {PaletteEntry.class},
                (p, m, args) -> m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : null);
    }

    @Test
    public void entriesTakenByStylesAreSkippedUntilThePaletteRunsOut() {
        final PaletteEntry[] entries = {entry(), entry(), entry()};
        Palette palette = (Palette) Proxy.newProxyInstance(Palette.class.getClassLoader(), new Class<?>[] {Palette.class},
                (p, m, args) -> m.getName().equals("getSize") ? (Object) entries.length : entries[(Integer) args[0]]);
        PaletteUpdateHelper helper = new PaletteUpdateHelper(StyleContents.StyleType.line, palette);
        helper.addToStyleSet(Collections.<ThemeObject>singletonList(entries[0]));

        // With entries[0] taken, the first two calls give entries 1 and 2, and the third, with the
        // palette used up, gives entries[0] after all.
        assertEquals(Arrays.asList(entries[1], entries[2], entries[0]),
                Arrays.asList(helper.getNextPaletteEntry(), helper.getNextPaletteEntry(), helper.getNextPaletteEntry()));
    }
}
