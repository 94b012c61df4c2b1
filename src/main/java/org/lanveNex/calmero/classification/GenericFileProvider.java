package org.lanveNex.calmero.classification;

import androidx.core.content.FileProvider;

/**
 * Adds no members, so all behaviour comes from FileProvider.
 */
public class GenericFileProvider extends FileProvider {
}
