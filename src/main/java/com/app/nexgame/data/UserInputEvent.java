/*
 * Package-private pair of an input value and its event type, which the two mark methods set to
 * "up" or "down".
 */
package com.app.nexgame.data;

public class UserInputEvent {
    String value;
    String type;

    UserInputEvent(){

    }

    UserInputEvent(String value, String type){
        this.value = value;
        this.type = type;
    }

    void setValue(String value){
        this.value = value;
    }

    void setKeyUp(){
        this.type = "up";
    }

    void setKeyDown(){
        this.type = "down";
    }
}
