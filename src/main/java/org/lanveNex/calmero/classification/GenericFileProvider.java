package org.lanveNex.calmero.classification;

import b.g.d.b_2;

/**
 * Adds no members, so all behaviour comes from b_2.
 */
public class GenericFileProvider extends b_2 {
}
