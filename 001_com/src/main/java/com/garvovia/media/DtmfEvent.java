package com.garvovia.media;

public class DtmfEvent {
    
    public static final byte DTMF_END_BIT = (byte) (1 << 7);

    private boolean end;
    
    private int event;
    private int volume;
    private int duration;
    
    private boolean started;
    
    private int bufferSize;
  
    private byte[] buffer;

    /**
     * Reads four bytes from offset, so offset+3 must be inside data. Event and duration come from
     * signed single bytes, so values above 127 read as negative.
     */
    public DtmfEvent(byte[] data,int offset) {
        buffer = data;
        bufferSize = data.length;
        
        event = data[offset];
        
        // Tests bit 7 of the second byte, the same bit as DTMF_END_BIT, e.g. 0x8A sets end.
        if ((data[offset + 1] & (~0x7F)) != 0)  {
            end = true;
        }
        else {
            end = false;
        }
        
        // Keeps the low six bits, giving 0 to 63.
        volume = (data[offset+2] & 0x3F);
        duration = data[offset + 3];
        
        started = false;
    }

    public boolean isEnd() {
        return end;
    }

    public boolean isStarted() {
        return started;
    }
    
    public int getEvent() {
        return event;
    }

    public int getDuration() {
        return duration;
    }

    public int getVolume() {
        return volume;
    }
    
    public void startEvent() {
        this.started = true;
    }
    
    public void stopEvent() {
        this.started = false;
    }
}
