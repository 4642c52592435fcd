/*
 * Holds a player's identity, which is passed to the init, login and switch-account callbacks and
 * returned by OperateCenter.getCurrentAccount. Its four strings are set once by a constructor and
 * only read afterwards.
 */
package cn.m4399.operate;

/**
 * 用户
 * 
 */
public final class User {
    private String uid;// 用户ID
    private String name;// 用户登录的名字
    private String nick;// 用户昵称
    private String state;// 用户状态

    /**
     * Sets every field to an empty string, so an instance built this way never returns null from
     * its getters. The four-argument constructor stores whatever values it is given.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
    }

    public User(String uid, String name, String nick, String state) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("User: [").append(uid).append(", ")//
                .append(name).append(", ").append(nick).append(", ")//
                .append(state).append("]");
        return sb.toString();
    }

    /**
     * @return 用户ID
     */
    public String getUid() {
        return uid;
    }

    /**
     * @return 用户名
     */
    public String getName() {
        return name;
    }

    /**
     * @return 用户昵称
     */
    public String getNick() {
        return nick;
    }

    /**
     * @return 用户状态
     */
    public String getState() {
        return state;
    }
}
