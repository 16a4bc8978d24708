/*
 * Holds one start position and a length, stored exactly as passed.
 */
package GalnoRia;

class block {     
               int start;
               int length;
               block(int argStart, int argLength) {
                   start = argStart;
                   length = argLength;
               } 
}
