package net.elrenix.core.config;

/**
 * One rule of a page's control.json: for pages of host, the CSS selectors of elements to remove
 * and a script to inject.
 */
public class WebControlBean {
    private String host;
    private String removes;
    private String script;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRemoves() {
        return removes;
    }

    public void setRemoves(String removes) {
        this.removes = removes;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
