/*
 * Plain data holder for one game: name, numeric id, status, provider and image URL. The
 * constructors are package-private, so only code in this package can create instances, and
 * afterwards only the name and id can change.
 */
package com.app.nexgame.data;

public class Game {
    String name;
    Long gameId;
    String status;
    String provider;
    String imageUrl;

    Game() {
    }

    Game(String name, Long gameId, String status, String provider){
        this.name = name;
        this.gameId = gameId;
        this.status = status;
        this.provider = provider;
    }

    Game(String name, Long gameId, String status, String provider, String imageUrl){
        this.name = name;
        this.gameId = gameId;
        this.status = status;
        this.provider = provider;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public String getProvider() {
        return provider;
    }

    public void setGameId(Long gameId) { this.gameId = gameId; }

    public Long getGameId() { return gameId; }

    public String getImageUrl() {
        return imageUrl;
    }
}
