/*
 * Checked exception from UserManager, carrying a message and optionally the underlying SQL
 * failure.
 */
package cn.com.selmenex.user;

/**
 * <p>描述：用户管理异常</p>
 */
public class UserException extends Exception {
    public UserException(String message) {
        super(message);
    }

    public UserException(String message, Throwable cause) {
        super(message, cause);
    }
}
