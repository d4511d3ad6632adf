package net.elrenix.ui.fragment.about;

import java.util.List;

/** The "groups" answer of the about API. */
public class GroupModel {
    public int code;
    public DataBean data;

    public static class DataBean {
        public List<GroupsBean> groups;

        public static class GroupsBean {
            public String title;
            public String uri;
        }
    }
}
