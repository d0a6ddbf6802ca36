/*
 * Enumerates an Address chain in two passes from one head: the first cursor yields live addresses,
 * then the second yields non-live ones, one per next call, and null when both are exhausted.
 */
package J3;

class AddressEnum {
  Address ptr1;
  Address ptr2;

  boolean init1 = false;
  boolean init2 = false;


  AddressEnum(Address _ptr1) {
    ptr1 = ptr2 = _ptr1;
  }

  protected Address next() {
    boolean adv1 = false;
    boolean adv2 = false;
    // An address already returned is passed over before the walk goes on.
    while(ptr1.next() != null &&
         (!ptr1.live() || (init1 && !adv1))) {
      ptr1 = ptr1.next();
      adv1 = true;
    }
    if(ptr1.live()) {
      if(!init1 || adv1) {
        init1 = true;
        return ptr1;
      }
    }
    // The second pass mirrors the first but skips live nodes.
    while(ptr2.next() != null &&
          (ptr2.live() || (init2 && !adv2))) {
      ptr2 = ptr2.next();
      adv2 = true;
    }
    if(!ptr2.live()) {
      if(!init2 || adv2) {
        init2 = true;
        return ptr2;
      }
    }
    return null;
  }

}
