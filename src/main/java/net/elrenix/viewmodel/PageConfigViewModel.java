/*
 * Holds the current page's view config, its target file and its page info as LiveData. setFile
 * must run before saveConfig, because saving serializes the config with Gson and writes it to that
 * file.
 */
package net.elrenix.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;

import java.io.File;

import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.util.FileUtil;
import net.elrenix.project.ProjectPageInfo;

public class PageConfigViewModel extends ViewModel {
    private MutableLiveData<ViewConfig> config;
    private MutableLiveData<File> file;
    private MutableLiveData<ProjectPageInfo> pageInfo;

    public PageConfigViewModel() {
        config = new MutableLiveData<>();
        pageInfo = new MutableLiveData<>();
        file = new MutableLiveData<>();
    }

    public MutableLiveData<ProjectPageInfo> getPageInfo() {
        return pageInfo;
    }

    public MutableLiveData<ViewConfig> getConfig() {
        return config;
    }

    public void setFile(File file) {
        this.file.setValue(file);
    }

    public void setPageInfo(ProjectPageInfo pageInfo) {
        this.pageInfo.setValue(pageInfo);
    }

    public void saveConfig(ViewConfig config) {
        this.config.setValue(config);
        // Observers receive the new config before the write; each call writes the whole config as
        // JSON, and the target is null if setFile never ran.
        FileUtil.write(file.getValue(), new Gson().toJson(config));
    }
}
