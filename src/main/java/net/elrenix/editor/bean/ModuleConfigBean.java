package net.elrenix.editor.bean;

import java.util.List;

/**
 * A module's config.json: its package name, shown name, author, description, version and the
 * code examples it ships.
 */
public class ModuleConfigBean {
    public String name;
    public String displayName;
    public String author;
    public String description;
    public double version;
    public List<ExampleListBean> exampleList;

    public static class ExampleListBean {
        public String name;
        public String content;
    }
}
