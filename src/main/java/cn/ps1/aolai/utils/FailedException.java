package cn.ps1.aolai.utils;

/**
 * A job that cannot go on. The message is a key such as invalidParams or dataInUse, which the
 * start answers as {"status":"0","info":KEY}.
 */
public class FailedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * No key: the answer carries info null.
   */
  public FailedException() {
    super();
  }

  public FailedException(String info) {
    super(info);
  }
}
