/*
 * Holds the project list, loaded from ProjectManager once when the view model is created; callers
 * can set new values through the returned MutableLiveData.
 */
package net.elrenix.ui.newproject;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import net.elrenix.project.ProjectManager;
import net.elrenix.project.ProjectInfo;

public class ProjectViewModel extends ViewModel {

    private MutableLiveData<List<ProjectInfo>> projects = new MutableLiveData<>();

    public ProjectViewModel() {
      projects.setValue(ProjectManager.loadProjects());
    }

    public MutableLiveData<List<ProjectInfo>> getProjects() {
      return projects;
    }
}
