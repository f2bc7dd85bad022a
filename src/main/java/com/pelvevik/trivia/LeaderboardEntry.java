package com.pelvevik.trivia;

//One leaderboard or winners row: position, username, avatar url and money, as the server sends them
public class LeaderboardEntry {
    private String rank;
    private String username;
    private String img;
    private String money;

    public LeaderboardEntry(String rank, String username, String img, String money) {
        this.rank = rank;
        this.username = username;
        this.img = img;
        this.money = money;
    }

    public String rank() {
        return rank;
    }

    public String username() {
        return username;
    }

    public String avatarUrl() {
        return img;
    }

    public String money() {
        return money;
    }
}
