package net.elrenix.editor.bean;

/**
 * A file open in the code editor: its absolute path and its tab title.
 */
public class FileBean {
    public String file;
    public String name;
}
