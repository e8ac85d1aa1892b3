package com.dalteria.searchai.assist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import openize.io.IOSeekMode;

import org.junit.jupiter.api.Test;

class ByteArrayIOStreamTest {

    @Test
    void seeksStayInsideTheData() {
        ByteArrayIOStream s = new ByteArrayIOStream(new byte[]{1, 2, 3, 4, 5});
        s.seek(-2, IOSeekMode.END);
        byte[] buf = new byte[4];
        assertEquals(2, s.read(buf));
        assertArrayEquals(new byte[]{4, 5, 0, 0}, buf);
        assertEquals(-1, s.read(buf));
        s.seek(-10, IOSeekMode.END);
        assertEquals(0, s.getPosition());
        s.seek(99, IOSeekMode.CURRENT);
        assertEquals(5, s.getPosition());
    }
}
