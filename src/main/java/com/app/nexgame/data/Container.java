/*
 * Mutable record for one container and its owner, with plain getters and setters for its
 * single-value fields. The two game lists are kept as comma-terminated text in StringBuilders. The
 * update methods append an entry plus a comma, and the read side returns the builder itself, a
 * split list or a substring test. Every constructor creates both builders, so appends hit null
 * only if a setter passed one in.
 */
package com.app.nexgame.data;

import java.util.Arrays;
import java.util.List;

public class Container {

    private long lastConnectDateTime;
    private String ownerUsername;
    private Long id;
    private String status;
    private StringBuilder gameNameList;
    private StringBuilder gameIdList;
    private String cpu;
    private String gpu;
    private String location;

    public Container(){
        gameNameList = new StringBuilder();
        gameIdList = new StringBuilder();
    }

    public Container(String ownerUsername){
        this.ownerUsername = ownerUsername;
        gameNameList= new StringBuilder();
        gameIdList = new StringBuilder();
    }

    public Container(String ownerUsername, String cpu, String gpu, String gameNameList) {
        this.ownerUsername = ownerUsername;
        this.cpu = cpu;
        this.gpu = gpu;
        this.gameNameList= new StringBuilder(gameNameList);
        gameIdList = new StringBuilder();
    }

    public Container(Long id, String ownerUsername, String cpu, String gpu, String gameNameList) {
        this.id = id;
        this.ownerUsername = ownerUsername;
        this.cpu = cpu;
        this.gpu = gpu;
        this.gameNameList = new StringBuilder(gameNameList);
        gameIdList = new StringBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getOwnerUsername() { return this.ownerUsername; }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() { return status; }

    public void setLastConnectDateTime(long lastConnectDateTime) {
        this.lastConnectDateTime = lastConnectDateTime;
    }

    public long getLastConnectDateTime() { return lastConnectDateTime; }

    /**
     * Stores the given builder itself, so later appends through either reference change both.
     */
    public void setGameList(StringBuilder gameNameList){
        this.gameNameList = gameNameList;
    }

    public void updateGameNameList(String newGameName) {
        gameNameList.append(newGameName);
        gameNameList.append(",");
    }

    /**
     * Returns the live builder, so a caller appending to it alters this container's list.
     */
    public StringBuilder getGameNameList() { return gameNameList; }

    /**
     * split drops the trailing empty field, so "A,B," gives [A, B], while an empty list gives one
     * empty string; the returned list is fixed-size.
     */
    public List<String> getGameNameArray() {
        return Arrays.asList(gameNameList.toString().split(","));
    }

    /**
     * Any substring matches, so "Doom" is also found in "Doom II,", and "," is found once any game
     * has been added.
     */
    public boolean hasGameName(String gameName){
        if (gameNameList.toString().contains(gameName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ids are stored as decimal text, so adding 7 and then 12 gives "7,12,".
     */
    public void updateGameIdList(int newGameId) {
        gameIdList.append(Integer.toString(newGameId));
        gameIdList.append(",");
    }

    public void setGameIdList(StringBuilder gameIdList){
        this.gameIdList = gameIdList;
    }

    public StringBuilder getGameIdList() { return gameIdList; }

    public void setGPU(String GPU){
        this.gpu = GPU;
    }

    public String getGPU() { return gpu; }

    public void setCPU(String CPU){
        this.cpu = CPU;
    }

    public String getCPU() { return cpu; }

    public void setLocation(String location){
        this.location = location;
    }

    public String getLocation() { return location; }
}
