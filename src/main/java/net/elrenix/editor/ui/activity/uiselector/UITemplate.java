package net.elrenix.editor.ui.activity.uiselector;

/**
 * One UI template of the selector grid: its title, preview drawable and folder name.
 */
class UITemplate {
    private String name;
    private int preViewImageResources;
    private String dir;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPreViewImageResources() {
        return preViewImageResources;
    }

    public void setPreViewImageResources(int preViewImageResources) {
        this.preViewImageResources = preViewImageResources;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
