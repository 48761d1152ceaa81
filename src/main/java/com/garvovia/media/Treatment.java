/*
 * Value object holding a file, a timestamp and a repeat count, none changed after construction.
 * Equality and hashing cover all three fields, so instances can serve as set members or map keys.
 */
package com.garvovia.media;

import com.garvovia.shared.utilities.ObjectUtils;
import com.garvovia.shared.utilities.StringUtils;

public class Treatment
{
    private String m_file;
    private long m_timestamp;
    private int m_repeats;
    
    public Treatment(String file, long timestamp, int repeats)
    {
        m_file = file;
        m_timestamp = timestamp;
        m_repeats = repeats;
    }

    public String getFile()
    {
        return m_file;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public int getRepeats()
    {
        return m_repeats;
    }

    /**
     * Combines the three fields with the multiply-by-31 scheme; the long timestamp is folded by
     * XORing its high and low 32 bits, and a null file contributes 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_file == null) ? 0 : m_file.hashCode());
        result = prime * result + m_repeats;
        result = prime * result + (int) (m_timestamp ^ (m_timestamp >>> 32));
        return result;
    }

    /**
     * Equal only to an object of exactly the same class whose file, repeats and timestamp all
     * match. The file is compared with StringUtils.isEqual and the numbers are boxed for
     * ObjectUtils.isEqual, and the class check rules out subclasses.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual = false;
        
        if (obj != null && obj instanceof Treatment) {
            if (this == obj) {
                isEqual = true;
            } else {
                if (getClass() == obj.getClass()) {
                    Treatment objTreatment = (Treatment) obj;
                    if (StringUtils.isEqual(objTreatment.getFile(), getFile()) &&
                        ObjectUtils.isEqual(objTreatment.getRepeats(), getRepeats()) &&
                        ObjectUtils.isEqual(objTreatment.getTimestamp(), getTimestamp())) {
                        isEqual = true;
                    }
                }
            }
        }
        
        return isEqual;
    }

    @Override
    public String toString()
    {
        return "Treatment [file=" + m_file + ", timestamp=" + m_timestamp + ", repeats=" + m_repeats + "]";
    }
}
