/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.cydavik.ccnoc.common.java;

class ThreadLogger$1 {
   
}
