/*
 * Checks MaterialIconsStore's category tables and file listing. Its 16 categories pair index by
 * index with display names. Icons on disk are listed in category order, either all at once or one
 * category at a time, under a folder named "material-icons".
 */
package net.elrenix.devutil.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialIconsStoreTest {

    /**
     * Creates an empty file at the icon folder's category subfolder, making that folder first; the
     * listing goes by where files lie, not by their content.
     */
    private static File icon(MaterialIconsStore store, String category, String name) throws IOException {
        File file = new File(new File(store.getIconDir(), category), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void everyCategoryHasADisplayNameInTheSameOrder() {
        MaterialIconsStore store = MaterialIconsStore.getInstance();
        assertEquals(16, store.getCategories().length);
        assertEquals(store.getCategories().length, store.getCategoryNames().length);
        assertEquals("Action", store.getCategoryNames()[0]);
        assertEquals("Toggle", store.getCategoryNames()[15]);
    }

    @Test
    public void allIconsAreListedCategoryAfterCategory() throws IOException {
        MaterialIconsStore store = MaterialIconsStore.getInstance();
        List<File> expected = new ArrayList<>();
        for (String category : store.getCategories()) {
            expected.add(icon(store, category, "ic_" + category + "_24px.svg"));
        }
        assertEquals(expected, store.listAllIcons());
        // One icon was made per category in order, so index 2 is the file of "av", the third
        // category, and listing "av" must return it alone.
        assertArrayEquals(new File[]{expected.get(2)}, store.listCategoryFiles("av"));
        assertEquals("material-icons", store.getIconDir().getName());
    }
}
