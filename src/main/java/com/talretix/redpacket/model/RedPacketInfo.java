/*
 * Mutable holder shared by several task screens. Each screen fills only its own group of fields,
 * so any field it does not set stays null, 0 or an empty list. Nothing in the class keeps the
 * plain fields and the packet* fields consistent with each other. SignInAdapter reads only
 * packetIcon, packetLabel, packetFooter, packetPoints, dateDiff and remaining. Several fields have
 * a setter but no getter here, so they can be written through this class but not read back.
 */
package com.talretix.redpacket.model;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;

/**
 * One task row of the task grids and sign-in lists. The activity grid (TaskActivity) fills the
 * plain fields; the fragments and TaskQdActivity fill the packet* fields, with source telling where
 * the row comes from (1 offer wall, 2 AppConnect ad or deep task, 3 server plan). The screenshot
 * lists start empty, never null.
 */
public class RedPacketInfo {

    /**
     * Plain-group kind as an int; rows that are never given one read 0.
     */
    private int type;
    private String icon;
    /**
     * Decoded icon, held next to the icon url; a row that holds a Bitmap keeps it in memory for as
     * long as the row itself is referenced.
     */
    private Bitmap iconBitmap;
    private String adId;
    private String packName;
    private String number;
    /**
     * Both point counts are plain ints that default to 0, and nothing here ties the first-step
     * reward to the total.
     */
    private int firstStepPoints;
    private int totalPoints;
    private String setupTips;
    private String name;
    private String description;
    private String size;
    /**
     * Raw List, so its element type is not checked at compile time. It starts as an empty
     * LinkedList, but setThumbnails stores whatever list it is given without a null check. The
     * empty starting list therefore holds only until a caller replaces it.
     */
    private List thumbnails = new LinkedList();
    private String text;
    private String taskCount;
    private String ver;
    private String tasks;
    private String allDownCount;
    private String adType;
    /**
     * Takes the values 1, 2 or 3 from the class comment; 0 means the row was never tagged.
     */
    private int source;
    private String packetIcon;
    private String packetLabel;
    private String packetPackage;
    private String packetDescription;
    /**
     * Reward in cents stored as a String. SignInAdapter parses it with Integer.parseInt, so it
     * must hold only digits, for example "150" for 1.5元.
     */
    private String packetPoints;
    private String packetTitle;
    private String packetSubtitle;
    private String packetFooter;
    private String packetId;
    /**
     * Bitmap counterpart of packetIcon, kept separately from iconBitmap of the plain group.
     */
    private Bitmap packetImage;
    private String packetDesc;
    private String packetNote;
    private String packetUrl;
    private String packetButton;
    private String packetExtra;
    private String packetText;
    /**
     * Seconds as an int, 0 when unset.
     */
    private int playSeconds;
    private String appUrl;
    /**
     * received and total are stored independently; nothing here keeps received at or below total.
     */
    private int received;
    private int total;
    /**
     * Typed, unlike thumbnails. It also starts empty, and setItems stores the given list itself,
     * so the caller and this row share it.
     */
    private List<String> items = new LinkedList<>();
    /**
     * SignInAdapter treats exactly 1 as due today, whatever dateDiff holds.
     */
    private int remaining;
    private int priority;
    /**
     * Kept as text and compared with "0" by SignInAdapter, so a null value counts as not due.
     */
    private String dateDiff;
    private String taskType;
    private String taskId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getFirstStepPoints() {
        return firstStepPoints;
    }

    public void setFirstStepPoints(int firstStepPoints) {
        this.firstStepPoints = firstStepPoints;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public String getSetupTips() {
        return setupTips;
    }

    public void setSetupTips(String setupTips) {
        this.setupTips = setupTips;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public List getThumbnails() {
        // Returns the live list, not a copy, so adding to it changes this row directly.
        return thumbnails;
    }

    public void setThumbnails(List thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTaskCount(String taskCount) {
        this.taskCount = taskCount;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    public void setAllDownCount(String allDownCount) {
        this.allDownCount = allDownCount;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getPacketIcon() {
        return packetIcon;
    }

    public void setPacketIcon(String packetIcon) {
        this.packetIcon = packetIcon;
    }

    public String getPacketLabel() {
        return packetLabel;
    }

    public void setPacketLabel(String packetLabel) {
        this.packetLabel = packetLabel;
    }

    public String getPacketPackage() {
        return packetPackage;
    }

    public void setPacketPackage(String packetPackage) {
        this.packetPackage = packetPackage;
    }

    public String getPacketDescription() {
        return packetDescription;
    }

    public void setPacketDescription(String packetDescription) {
        this.packetDescription = packetDescription;
    }

    public String getPacketPoints() {
        return packetPoints;
    }

    public void setPacketPoints(String packetPoints) {
        this.packetPoints = packetPoints;
    }

    public String getPacketTitle() {
        return packetTitle;
    }

    public void setPacketTitle(String packetTitle) {
        this.packetTitle = packetTitle;
    }

    public String getPacketSubtitle() {
        return packetSubtitle;
    }

    public void setPacketSubtitle(String packetSubtitle) {
        this.packetSubtitle = packetSubtitle;
    }

    public String getPacketFooter() {
        return packetFooter;
    }

    public void setPacketFooter(String packetFooter) {
        this.packetFooter = packetFooter;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public Bitmap getPacketImage() {
        return packetImage;
    }

    public void setPacketImage(Bitmap packetImage) {
        this.packetImage = packetImage;
    }

    public void setPacketDesc(String packetDesc) {
        this.packetDesc = packetDesc;
    }

    public void setPacketNote(String packetNote) {
        this.packetNote = packetNote;
    }

    public void setPacketUrl(String packetUrl) {
        this.packetUrl = packetUrl;
    }

    public void setPacketButton(String packetButton) {
        this.packetButton = packetButton;
    }

    public void setPacketExtra(String packetExtra) {
        this.packetExtra = packetExtra;
    }

    public void setPacketText(String packetText) {
        this.packetText = packetText;
    }

    public int getPlaySeconds() {
        return playSeconds;
    }

    public void setPlaySeconds(int playSeconds) {
        this.playSeconds = playSeconds;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<String> getItems() {
        // Returns the live list, so changes a caller makes show up in this row.
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDateDiff() {
        return dateDiff;
    }

    public void setDateDiff(String dateDiff) {
        this.dateDiff = dateDiff;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
