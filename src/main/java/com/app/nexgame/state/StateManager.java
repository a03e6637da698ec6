/*
 * Holds the app's session values as fields of one enum constant, so every caller of getInstance or
 * INSTANCE shares the same set. Only the transaction, user id, local IP and minimum balance values
 * have accessors here; the other fields are package-private and reachable only from code in this
 * package.
 */
package com.app.nexgame.state;

public enum StateManager {
    INSTANCE;

    String username;
    String hostAddr;

    String hostInputAddr;
    String hostInputPort;
    Integer hostPort;

    String gameName;
    String gameProvider;

    Long gameId;
    Long userId;
    String containerId;
    String token;
    String AESKey;
    String localIp;

    Long transactionId;
    Integer transactionDuration;

    /**
     * Starts at 15 and has no setter here.
     */
    Integer minimumTransactionBalance = 15;

    public static StateManager getInstance() {
        return INSTANCE;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionDuration(Integer transactionDuration) {
        this.transactionDuration = transactionDuration;
    }

    public Integer getTransactionDuration() {
        return transactionDuration;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getMinimumTransactionBalance() {
        return minimumTransactionBalance;
    }

    public void setLocalIp(String ip) {
        localIp = ip;
    }

    public String getLocalIp() {
        return localIp;
    }
}
