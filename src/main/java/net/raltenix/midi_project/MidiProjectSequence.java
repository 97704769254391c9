/*
 * Describes one sequence: its timing (resolution, tempo, time signature, bar count, division), an
 * outro flag and the grid editor's zoom and horizontal position. Its length in ticks is cached in
 * lengthInTick and recomputed by refreshLengthInTick whenever resolution, numerator, denominator
 * or bar count change through their setters, which ignore values of zero or below. deepClone
 * produces an independent copy by a serialization round trip.
 */
package net.raltenix.midi_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MidiProjectSequence implements Serializable {
    int id;
    String label;
    /**
     * resolution, numerator, denominator and numberOfBars are package-visible; assigning them
     * directly skips refreshLengthInTick, so lengthInTick stays stale until that method is called.
     */
    int resolution;
    boolean useBpm =false;
    float bpm;
    int numerator;
    int denominator;
    int numberOfBars;
    /**
     * The 96 never survives construction, because the constructor ends by calling
     * refreshLengthInTick.
     */
    private int lengthInTick=96;
    private int division;

    private boolean isOutro =false;

    private float gridEditorZoom=1f;
    private float gridEditorPositionX =0f;

    /**
     * Unlike the setters, the constructor stores every argument without a positive check; useBpm
     * stays false until useBpm(true) is called.
     */
    MidiProjectSequence(int id, String label, int resolution, float bpm, int numerator, int denominator, int numberOfBars, int division){
        this.id=id;
        this.label=label;
        this.resolution=resolution;
        this.bpm=bpm;
        this.numerator=numerator;
        this.denominator=denominator;
        this.numberOfBars=numberOfBars;
        this.division=division;

        refreshLengthInTick();
    }

    public int getId() {
        return id;
    }

    MidiProjectSequence setId(int id){
        this.id=id;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public MidiProjectSequence setLabel(String label){
        this.label=label;
        return this;
    }

    int getResolution(){
        return resolution;
    }

    void setResolution(int resolution){
        if(resolution>0) {
            this.resolution = resolution;
            refreshLengthInTick();
        }
    }

    public float getBpm(){
        return bpm;
    }

    public void setBpm(float bpm){
        if(bpm>0){
            this.bpm=bpm;
        }
    }

    public boolean useBpm(){
        return useBpm;
    }

    public void useBpm(boolean useBpm){
        this.useBpm=useBpm;
    }

    public int getNumerator(){
        return numerator;
    }

    void setNumerator(int numerator){
        if(numerator>0) {
            this.numerator = numerator;
            refreshLengthInTick();
        }
    }

    public int getDenominator(){
        return denominator;
    }

    void setDenominator(int denominator){
        if(denominator>0) {
            this.denominator = denominator;
            refreshLengthInTick();
        }
    }

    public int getNumberOfBars(){
        return numberOfBars;
    }

    void setNumberOfBars(int numberOfBars){
        if(numberOfBars>0) {
            this.numberOfBars = numberOfBars;
            refreshLengthInTick();
        }
    }

    public int getDivision() {
        return division;
    }

    /**
     * division takes no part in lengthInTick, so no refresh is needed here.
     */
    void setDivision(int division){
        if(division>0){
            this.division=division;
        }
    }

    public boolean isOutro() {
        return isOutro;
    }

    public void setIsOutro(boolean isOutro) {
        this.isOutro = isOutro;
    }

    public float getGridEditorZoom(){
        return gridEditorZoom;
    }

    public void setGridEditorZoom(float gridEditorZoom){
        if(gridEditorZoom>0) {
            this.gridEditorZoom = gridEditorZoom;
        }
    }

    public float getGridEditorPositionX(){
        return gridEditorPositionX;
    }

    /**
     * Clamps to the range 0 to 1: -0.2 becomes 0, 1.5 becomes 1, and 0.4 is kept.
     */
    public void setGridEditorPositionX(float gridEditorPositionX){
        if(gridEditorPositionX<0){
            this.gridEditorPositionX =0f;
        }else if(gridEditorPositionX>1){
            this.gridEditorPositionX=1f;
        }else {
            this.gridEditorPositionX = gridEditorPositionX;
        }
    }

    public int getLengthInTick() {
        return lengthInTick;
    }

    /**
     * Scales a time given in resolution units by the sequence length, multiplying before the
     * integer division: with resolution 96 and lengthInTick 384, time 48 gives 48*384/96 = 192,
     * and any remainder is truncated.
     */
    public int getLengthInTick(int time){
        return time*lengthInTick/resolution;
    }

    /**
     * Multiplies before dividing so integer math keeps precision: resolution 96, 4/4 and 2 bars
     * gives 96*4*2/4 = 768, and resolution 96 in 3/8 with 1 bar gives 96*3*1/8 = 36.
     */
    void refreshLengthInTick() {
        this.lengthInTick = resolution * numerator * numberOfBars / denominator;
    }

    /**
     * Writes this object to an in-memory ObjectOutputStream and reads it back, copying every
     * serializable field. On IOException or ClassNotFoundException the stack trace is printed and
     * null is returned, so callers must check the result.
     */
    public MidiProjectSequence deepClone(){
        MidiProjectSequence sequence = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            sequence = (MidiProjectSequence) ois.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return sequence;
    }
}
