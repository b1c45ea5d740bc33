package com.syvonix.lib.applet.media.video.gesture;

/**
 * Defines euclidean 2d swipe directions.
 */
public enum SwipeDirection {

    /**
     * Direction like vectors having direction -x
     */
    RIGHT_LEFT(1),

    /**
     * Direction like vector having direction +x
     */
    LEFT_RIGHT(2),

    /**
     * Direction like vector having direction -y
     */
    UP_DOWN(3),

    /**
     * Direction like vector having direction +y
     */
    DOWN_UP(4);



    /**
     * fromValue maps these codes back to constants. Changing a constant's code means changing its
     * case below.
     */
    public int value;

    SwipeDirection(int value){
        this.value = value;
    }

    // Unknown values fall back to RIGHT_LEFT.
    public static SwipeDirection fromValue(int value){
        SwipeDirection swipeDirection;
        // Codes 1 to 4 match the constructor arguments above. Any other value gives RIGHT_LEFT.
        switch (value){

            case 1:
                swipeDirection = SwipeDirection.RIGHT_LEFT;
                break;
            case 2:
                swipeDirection = SwipeDirection.LEFT_RIGHT;
                break;
            case 3:
                swipeDirection = SwipeDirection.UP_DOWN;
                break;
            case 4:
                swipeDirection = SwipeDirection.DOWN_UP;
                break;
            default:
                swipeDirection = SwipeDirection.RIGHT_LEFT;
                break;
        }
        return swipeDirection;
    }






}
