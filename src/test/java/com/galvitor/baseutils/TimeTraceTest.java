package com.galvitor.baseutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeTraceTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream saved;

  @Before
  public void captureStdout() {
    saved = System.out;
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restoreStdout() {
    System.setOut(saved);
  }

  @Test
  public void printsOnlyTracesOverTheThreshold() throws Exception {
    TimeTrace.startTrace("fast", 10000);
    TimeTrace.endTrace("fast", 10000, "never %s", "shown");
    assertEquals("", out.toString());

    TimeTrace.startTrace("slow", 20);
    Thread.sleep(40);
    TimeTrace.endTrace("slow", 20, "key=%s", "abc");
    String line = out.toString();
    assertTrue(line, line.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} "
        + "\\[Trace 'slow' duration: \\d+ms\\] key=abc\\s*"));

    out.reset();
    TimeTrace.endTrace("slow", 20);
    assertTrue(out.toString(), out.toString().contains("[Trace Warning] Trace 'slow' was not started."));
  }
}
