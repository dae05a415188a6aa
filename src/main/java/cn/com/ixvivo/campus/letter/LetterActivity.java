/*
 * Declares an empty activity class with no fields or methods.
 */
package cn.com.ixvivo.campus.letter;

public class LetterActivity {
}
