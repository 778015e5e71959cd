/*
 * Standalone main that creates a list with capacity 500000000, iterates it twice, then prints
 * Success.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.OutboundMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class test {

    private static final int HALF_OF_MEMORY = (int) (Runtime.getRuntime().maxMemory() * 0.5);

    public static void main(String[] args) {
        try {
            // Capacity only sizes the backing array, so size stays 0 and both loops run zero
            // times; an OutOfMemoryError here is not an Exception and escapes the catch.
            List<OutboundMessage> list = new ArrayList<OutboundMessage>( 500000000 );
            Iterator<OutboundMessage> msgIterator = list.iterator();
            while(msgIterator.hasNext()) {
                OutboundMessage message = msgIterator.next();
            }

            msgIterator = null;
            msgIterator = list.iterator();
            while(msgIterator.hasNext()) {
                OutboundMessage message = msgIterator.next();
            }

            list = null;
            System.out.println("Success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
