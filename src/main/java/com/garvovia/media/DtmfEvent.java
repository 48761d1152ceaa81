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
     * Reads four bytes from offset, so offset+3 must be inside data. The event comes from a signed
     * single byte, so values above 127 read as negative; the duration is the unsigned 16-bit value
     * of the last two bytes.
     */
    public DtmfEvent(byte[] data,int offset) {
        buffer = data;
        bufferSize = data.length;
        
        event = data[offset];
        
        // Tests bit 7 of the second byte, the same bit as DTMF_END_BIT, e.g. 0x8A sets end.
        if ((data[offset + 1] & DTMF_END_BIT) != 0)  {
            end = true;
        }
        else {
            end = false;
        }
        
        // Keeps the low six bits of the second byte, giving 0 to 63.
        volume = (data[offset+1] & 0x3F);
        duration = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        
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
