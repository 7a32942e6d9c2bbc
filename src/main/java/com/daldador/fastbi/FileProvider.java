package com.daldador.fastbi;

/**
 * This is the class used to enable access to a secure path.
 */
public class FileProvider extends android.support.v4.content.FileProvider {

}
