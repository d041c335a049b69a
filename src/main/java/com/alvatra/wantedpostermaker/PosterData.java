/*
 * A plain serializable record of one poster: the file name, seven integers for the background and
 * each decoration, and five TextData objects for its texts. The integers are the numbers that
 * ImageUtils converts to and from drawables. The TextData fields are final and returned as live
 * objects, so callers change a text through its setters rather than by replacing it.
 */
package com.alvatra.wantedpostermaker;

import java.io.Serializable;

/**
 * What a poster is made of, by number (see ImageUtils.getPosterResource) and text. It travels in
 * the "editImage" extra and is serialized to ImageFileInfo/<fileName>.jpg.
 */
public class PosterData implements Serializable {
    /**
     * Fixed, so files written earlier still deserialize after compatible field changes. Changing
     * it makes poster files saved before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The base name without extension. The saved poster and its files use this name with .jpg
     * added.
     */
    private String fileName;
    private int backgroundNumber;
    private int wantedNumber;
    private int lockLeftNumber;
    private int lockRightNumber;
    private int cashLeftNumber;
    private int cashRightNumber;
    private int currencyNumber;
    /**
     * Created with the poster and never replaced. Until set, each holds null text, size 0 and
     * colour 0.
     */
    private final TextData deadOrAliveText = new TextData();
    private final TextData nameText = new TextData();
    private final TextData descriptionText = new TextData();
    private final TextData rewardText = new TextData();
    private final TextData rewardMoneyText = new TextData();

    /**
     * One poster text: its text, its size in px and its colour.
     */
    public static class TextData implements Serializable {
        /**
         * TextData is serialized inside PosterData, so it carries its own fixed version as well.
         */
        private static final long serialVersionUID = 1L;

        private String text;
        private float size;
        private int color;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = size;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getBackgroundNumber() {
        return backgroundNumber;
    }

    public void setBackgroundNumber(int backgroundNumber) {
        this.backgroundNumber = backgroundNumber;
    }

    public int getWantedNumber() {
        return wantedNumber;
    }

    public void setWantedNumber(int wantedNumber) {
        this.wantedNumber = wantedNumber;
    }

    public int getLockLeftNumber() {
        return lockLeftNumber;
    }

    public void setLockLeftNumber(int lockLeftNumber) {
        this.lockLeftNumber = lockLeftNumber;
    }

    public int getLockRightNumber() {
        return lockRightNumber;
    }

    public void setLockRightNumber(int lockRightNumber) {
        this.lockRightNumber = lockRightNumber;
    }

    public int getCashLeftNumber() {
        return cashLeftNumber;
    }

    public void setCashLeftNumber(int cashLeftNumber) {
        this.cashLeftNumber = cashLeftNumber;
    }

    public int getCashRightNumber() {
        return cashRightNumber;
    }

    public void setCashRightNumber(int cashRightNumber) {
        this.cashRightNumber = cashRightNumber;
    }

    public int getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(int currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public TextData getDeadOrAliveText() {
        return deadOrAliveText;
    }

    public TextData getNameText() {
        return nameText;
    }

    public TextData getDescriptionText() {
        return descriptionText;
    }

    public TextData getRewardText() {
        return rewardText;
    }

    public TextData getRewardMoneyText() {
        return rewardMoneyText;
    }
}
