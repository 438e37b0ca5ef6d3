package mono.android;

/**
 * A designer session that could not be opened.
 */
public class DesignerException extends Exception
{
}
