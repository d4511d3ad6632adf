package net.elrenix.project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectManager {
    /** The valid projects under the projects root, by folder name; the list may be changed. */
    public static List<ProjectInfo> loadProjects() {
        List<ProjectInfo> projects = new ArrayList<>();
        File[] dirs = ProjectConfig.getProjectDir().listFiles(File::isDirectory);
        if (dirs == null) return projects;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            ProjectInfo info = new ProjectInfo(dir);
            if (info.isValid()) projects.add(info);
        }
        return projects;
    }
}
