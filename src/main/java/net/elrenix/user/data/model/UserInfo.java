package net.elrenix.user.data.model;

/** The get_user answer: status 0 with the account. */
public class UserInfo {
    public int status;
    public String msg;
    public Account account;

    public static class Account {
        public String uname;
        public String email;
        public String avatar;
        public int state;
    }
}
