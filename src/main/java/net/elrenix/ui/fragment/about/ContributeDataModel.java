package net.elrenix.ui.fragment.about;

import java.util.List;

/** The "contribute" answer of the about API: the contributors. */
public class ContributeDataModel {
    public int code;
    public List<DataBean> data;

    public static class DataBean {
        public String name;
        public String summary;
        public String url;
        public String avatar_url;
    }
}
