/*
 * Holds editor state as LiveData, shared through the activity scope; NewPageDialogFragment, for
 * example, reads it with requireActivity(). The file list starts as an empty list, and names, path
 * and project stay null until set. The setters call setValue, so they must run on the main thread.
 * Getters expose the mutable LiveData itself, and the file list has no setter, so it is updated
 * through getFiles.
 */
package net.elrenix.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import net.elrenix.editor.bean.FileBean;
import net.elrenix.project.ProjectInfo;

public class EditorViewModel extends ViewModel {
  private final MutableLiveData<List<FileBean>> files;
  private final MutableLiveData<String[]> names;
  private final MutableLiveData<String> path;
  private final MutableLiveData<ProjectInfo> project;

  public EditorViewModel() {
    super();
    files = new MutableLiveData<>(new ArrayList<>());
    names = new MutableLiveData<>();
    path = new MutableLiveData<>();
    project = new MutableLiveData<>();
  }

  public MutableLiveData<List<FileBean>> getFiles() {
    return files;
  }

  public MutableLiveData<String[]> getNames() {
    return names;
  }

  public MutableLiveData<ProjectInfo> getProject() {
    return project;
  }

  public MutableLiveData<String> getPath() {
    return path;
  }

  public void setNames(String[] names) {
    this.names.setValue(names);
  }

  public void setPath(String path) {
    this.path.setValue(path);
  }

  public void setProject(ProjectInfo info) {
    this.project.setValue(info);
  }
}
