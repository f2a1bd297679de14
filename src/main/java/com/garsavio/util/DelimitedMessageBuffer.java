/*
 * Splits text arriving in byte chunks into messages that end at any registered delimiter. append
 * decodes the bytes with the platform default charset and adds them to a pending buffer. It then
 * repeatedly cuts off the text up to and including the earliest delimiter and queues it. Text
 * after the last delimiter waits for more data.
 */
package com.garsavio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DelimitedMessageBuffer {
    
    StringBuilder buffer;
    LinkedList messages;
    List delimiters = new ArrayList();
    
    public DelimitedMessageBuffer(int initialCapacity) {
        buffer = new StringBuilder(initialCapacity);
        messages = new LinkedList();
    }
    
    private void extractDelimited(int delimiterIndex, String delimiter) {

        // The queued message keeps its delimiter: with delimiter ";" the buffer "ab;cd" queues
        // "ab;" and keeps "cd".
        String message = buffer.substring(0, delimiterIndex + delimiter.length());

        if (messages.offer(message)) {
            buffer.delete(0, delimiterIndex + delimiter.length());
        }
    }
    
    public final void addDelimiter(String delimiter) {
        delimiters.add(delimiter);
    }
    
    public void append(byte[] data, int length) {
        buffer.append(new String(data, 0, length));
        boolean found = true;

        while (found) {
            found = false;

            int firstIndex = -1;
            String firstDelimiter = null;
            Iterator iter = delimiters.iterator();
            while (iter.hasNext()) {
                String delimiter = (String) iter.next();
                
                int delimIndex = buffer.indexOf(delimiter);
                
                // The strict less-than means that at equal positions the delimiter added first
                // wins, e.g. with ";;" added before ";", the text "a;;" is cut as "a;;".
                if (delimIndex >= 0 && (firstIndex < 0 || delimIndex < firstIndex)) {
                    firstIndex = delimIndex;
                    firstDelimiter = delimiter;
                }
            }

            // A delimiter at index 0 has no text before it and is dropped, so a message always
            // has text before its delimiter.
            if (firstIndex == 0) {
                buffer.delete(0, firstDelimiter.length());
                found = true;
            } else if (firstIndex > 0) {
                extractDelimited(firstIndex, firstDelimiter);
                found = true;
            }
        }
    }

    public LinkedList getMessages() {
        return messages;
    }
}
