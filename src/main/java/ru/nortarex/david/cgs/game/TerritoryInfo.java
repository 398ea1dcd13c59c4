/*
 * Plain mutable holder with no behaviour; its lists start empty rather than null, formShare
 * defaults to 0.8, and the capital coordinates default to -1.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;

/**
 * Territory definition: names, map bounds, claimants and formation requirements.
 */
public class TerritoryInfo {
    public String territory, tag, source, achievement, colorHex, nameRU, nameEN;
    public ArrayList<String> claimants = new ArrayList<>();
    public ArrayList<String> required = new ArrayList<>();
    public ArrayList<String> requiredGovernments = new ArrayList<>();
    public ArrayList<Integer> requiredProvinces = new ArrayList<>();
    public float formShare = 0.8f;
    public int bx, by, mapW, mapH, capitalX = -1, capitalY = -1;
}
