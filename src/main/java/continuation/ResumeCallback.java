package continuation;

/**
 * A callback that a suspended computation resumes; only a type here.
 */
public interface ResumeCallback {
}
