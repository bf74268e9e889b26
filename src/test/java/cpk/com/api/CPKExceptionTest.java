/*
 * Checks that CPKException gives the message for code 3002, and that an unknown code, 99999, gets
 * a fallback text carrying the code in parentheses.
 */
package cpk.com.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CPKExceptionTest {
    @Test
    void messageOfACodeAndTheFallback() {
        CPKException exception = new CPKException();
        assertEquals("口令错误，未通过验证", exception.getMessage(3002));
        assertEquals("其它类型错误(99999)", exception.getMessage(99999));
    }
}
