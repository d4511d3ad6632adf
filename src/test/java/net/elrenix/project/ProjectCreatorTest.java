/*
 * Builds projects from the unpacked template archive with ProjectCreator and reads them back
 * through ProjectManager.loadProjects and ProjectInfo. unpackTemplates and makeProject are public
 * and static, so other tests such as the file browser test can get a ready project folder in one
 * call.
 */
package net.elrenix.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.List;

import net.elrenix.utils.ArchiveExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A project made from a shipped template is listed; folders that are no project are not. */
@RunWith(RobolectricTestRunner.class)
public class ProjectCreatorTest {

    /**
     * Extracts the bundled templates.zip asset into the app cache on every call. The returned
     * folder holds one subfolder per template.
     */
    public static File unpackTemplates() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "templates");
        ArchiveExtractor.extractAsset("templates.zip", dir.getAbsolutePath());
        return dir;
    }

    public static File makeProject(File dir, String name) throws Exception {
        File templates = unpackTemplates();
        // Here the activity argument is null. The package name is derived from the project name,
        // so "Demo" gives "myapp.demo".
        new ProjectCreator(dir).create(null, name, "myapp." + name.toLowerCase(), new File(templates, "basic"));
        return dir;
    }

    @Test
    public void createdProjectIsListedWithItsNameVersionAndPackage() throws Exception {
        File templates = unpackTemplates();
        // Every shipped template must carry a view.json. A missing one fails with the template's
        // name as the message.
        for (String t : new String[]{"basic", "empty", "custom", "drawer", "bottombar", "tabbar"}) {
            assertTrue(t, new File(templates, t + "/view.json").isFile());
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        File dir = ProjectConfig.getProjectDir("Demo");
        assertTrue(new ProjectCreator(dir).create(activity, "Demo", "myapp.demo", new File(templates, "drawer")));
        assertTrue(new File(dir, "pages/main/main.lua").isFile());

        List<ProjectInfo> projects = ProjectManager.loadProjects();
        // Expects exactly one project, so it relies on the project root being empty when the test
        // starts.
        assertEquals(1, projects.size());
        ProjectInfo info = projects.get(0);
        assertEquals(dir, info.getProjectDir());
        assertEquals("Demo", info.getConfig().getName());
        assertEquals("myapp.demo", info.getConfig().getPackageName());
        // The version is not passed to create, so "1.0" comes from the template or from the
        // creator's defaults.
        assertEquals("1.0", info.getConfig().getVersionName());
    }

    @Test
    public void folderWithoutAValidAppJsonIsNoProject() throws Exception {
        File noConfig = ProjectConfig.getProjectDir("notes");
        noConfig.mkdirs();
        File broken = ProjectConfig.getProjectDir("broken");
        broken.mkdirs();
        // Writes an unfinished JSON object, so app.json exists but cannot be parsed.
        org.apache.commons.io.FileUtils.writeStringToFile(new File(broken, "app.json"), "{not json", "UTF-8");

        assertFalse(new ProjectInfo(noConfig).isValid());
        assertFalse(new ProjectInfo(broken).isValid());
        assertTrue(ProjectManager.loadProjects().isEmpty());
    }
}
