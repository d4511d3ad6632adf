package net.elrenix.project;

import android.app.Activity;

import net.elrenix.core.FusionActivity;

/** Starts the runtime (FusionActivity) on a page of a project. */
public class ProjectRunner {

    /** Runs the project from the page: the page editor's and the code editor's Run. */
    public static void run(Activity activity, String projectDir, String pageName) {
        open(activity, projectDir, pageName);
    }

    /** Opens a page, e.g. a built-in page of the shipped fusionproject. */
    public static void open(Activity activity, String projectDir, String pageName) {
        activity.startActivity(FusionActivity.createIntent(activity, projectDir, pageName));
    }
}
