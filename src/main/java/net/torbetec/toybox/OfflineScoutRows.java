/*
 * Clones selected rows of a little-endian binary master whose root table points at vectors of
 * vtable-described tables. Each JSON row asks for a copy of one existing table, the donor, found
 * by its field-0 identity. The copy gets a new identity and optional field edits. cloneRows reads
 * the vectors and checks donors and identities, then lays out a new header, root table, vectors
 * and copied tables. It embeds the whole source through Buffer, then fills vector slots and text
 * pointers, which must all point forward. Field values pass through OfflineMasterPatch.field with
 * the salt, with true when writing and false when reading.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineScoutRows {
  /**
   * 64<<20 is 67108864 bytes; it caps the output, and MAX/64 (1048576) caps any encoded source
   * string read by text.
   */
  private static final int MAX=64<<20;

  private OfflineScoutRows(){}

  /**
   * Written as o > b.length - n so the bound check cannot overflow int the way o + n could.
   */
  static void bound(byte[] b,int o,int n)throws IOException{if(o<0||n<0||o>b.length-n)throw new IOException("Creator native bounds");}

  // Builds a new root table whose vectors list the original rows followed by the cloned ones; the source buffer is embedded unchanged.
  public static byte[] cloneRows(byte[] source,JSONArray rows,JSONObject schemas,byte[] salt)throws IOException,JSONException{
    // The 58720256-byte source cap stays below MAX, which leaves room for the header, copies and
    // new strings in the output.
    if(source.length<8||source.length>58720256||salt.length!=16||rows.length()>50_000)throw new IOException("Creator native input limit");
    // Word 0 holds the root table's position, measured from offset 0.
    int root=word(source,0);Table src=new Table(source,root);
    // Maps each root field index to the absolute positions of the tables in that field's vector;
    // ascending keys fix the output order.
    TreeMap<Integer,List<Integer>>tables=new TreeMap<>();
    for(Map.Entry<Integer,Integer>field:src.fields.entrySet()){
      // Each root field is read as a forward offset to a vector: a count word, then count offsets,
      // each relative to its own slot.
      int vec=pointer(source,field.getValue());int count=word(source,vec);
      if(count<0||count>500_000)throw new IOException("Creator vector limit");
      bound(source,vec+4,Math.multiplyExact(count,4));
      List<Integer>items=new ArrayList<>();
      for(int i=0;i<count;i++)items.add(pointer(source,vec+4+Math.multiplyExact(i,4)));
      tables.put(field.getKey(),items);
    }
    // Per root index, this maps a donor identity to its table position; it is filled the first
    // time a row names that root.
    HashMap<Integer,Map<Object,Integer>>donors=new HashMap<>();
    TreeMap<Integer,List<JSONObject>>copies=new TreeMap<>();HashSet<String>ids=new HashSet<>();
    for(int i=0;i<rows.length();i++){
      JSONObject row=rows.getJSONObject(i);int r=row.getInt("root");JSONObject schema=schemas.optJSONObject(Integer.toString(r));
      if(!tables.containsKey(r)||schema==null)throw new IOException("Creator native root absent");
      if(!donors.containsKey(r)){
        // Identities are 8 bytes for scalar64_bits and 4 bytes for any other non-text type.
        int width=schema.getString("0").equals("scalar64_bits")?8:4;boolean text=schema.getString("0").equals("text");
        Map<Object,Integer>m=new HashMap<>();HashSet<Object>d=new HashSet<>();HashSet<Object>added=new HashSet<>();
        // Gathers every donor id requested and every new id for this root, so one scan of the
        // source tables serves all of its rows.
        for(int j=0;j<rows.length();j++){JSONObject c=rows.getJSONObject(j);if(c.getInt("root")==r){d.add(identity(c,"donor",text));added.add(identity(c,"id",text));}}
        // Every source table needs field 0, no source identity may equal a new id, and a requested
        // donor identity must occur only once.
        for(int table:tables.get(r)){Table t=new Table(source,table);Integer f=t.fields.get(0);if(f==null)throw new IOException("Creator donor ID absent");Object k=text?text(source,f,salt):number(source,f,width,salt);if(added.contains(k))throw new IOException("Creator ID collision");if(d.contains(k)&&m.put(k,table)!=null)throw new IOException("Creator duplicate source ID");}
        donors.put(r,m);
      }
      Object id=identity(row,"id",schema.getString("0").equals("text"));
      // The key "r:id" keeps identical ids under different roots apart, while a repeat within one
      // root is rejected.
      if(donors.get(r).containsKey(id)||!ids.add(r+":"+id))throw new IOException("Creator ID collision");
      if(!donors.get(r).containsKey(identity(row,"donor",schema.getString("0").equals("text"))))throw new IOException("Creator native donor absent");
      copies.computeIfAbsent(r,v->new ArrayList<>()).add(row);
    }
    // Word 0 will point at the root table, and the root vtable sits at 4 with 2 bytes per source
    // field plus 4. After alignment comes the root table: an offset word to the vtable plus one
    // 4-byte slot per field. With 3 fields the vtable spans 4..14, alignment moves to 16, and the
    // table spans 16..32.
    Buffer b=new Buffer();b.reserve(4);int roots=b.reserve(Math.multiplyExact(src.count,2)+4);b.align();
    int offsets=b.reserve(Math.multiplyExact(src.count,4)+4);b.word(0,offsets);b.word(offsets,offsets-roots);
    // Vtable entries for indices the source lacks stay zero because the backing arrays start
    // zero-filled.
    b.small(roots,Math.multiplyExact(src.count,2)+4);b.small(roots+2,Math.multiplyExact(src.count,4)+4);
    HashMap<Integer,Integer>batchOffset=new HashMap<>();
    for(int r:tables.keySet()){
      // Each vector is sized for originals plus copies. Only its count is written now; the slots
      // are filled once the source's output position is known.
      int total=tables.get(r).size()+(copies.containsKey(r)?copies.get(r).size():0);b.align();int offset=b.reserve(Math.multiplyExact(total,4)+4);
      // Vector r lives at byte 4+4r of the root table, and that slot stores the vector's distance
      // from the slot itself.
      b.word(offset,total);batchOffset.put(r,offset);b.small(roots+4+Math.multiplyExact(r,2),Math.multiplyExact(r,4)+4);
      b.word(offsets+4+Math.multiplyExact(r,4),offset-offsets-4-Math.multiplyExact(r,4));
    }
    ArrayList<Copy>patches=new ArrayList<>();
    for(int r:copies.keySet())for(JSONObject row:copies.get(r)){
      Copy p=new Copy();p.r=r;p.schema=schemas.getJSONObject(Integer.toString(r));int donor=donors.get(r).get(identity(row,"donor",p.schema.getString("0").equals("text")));p.source=new Table(source,donor);
      // Edits are copied through a string round trip, so setting "0" to the new id leaves the
      // caller's row untouched.
      JSONObject fields=row.optJSONObject("fields");p.values=fields==null?new JSONObject():new JSONObject(fields.toString());p.values.put("0",identity(row,"id",p.schema.getString("0").equals("text")));
      // Field names must be decimal 0 to 999 without leading zeros; all holds the union of the
      // donor's fields and the edited ones, ascending.
      TreeSet<Integer>all=new TreeSet<>(p.source.fields.keySet());for(Iterator<String>it=p.values.keys();it.hasNext();){String name=it.next();if(!name.matches("0|[1-9][0-9]{0,2}"))throw new IOException("Invalid creator native field");all.add(Integer.parseInt(name));}
      // 256 is also the most field entries a vtable accepted by Table can describe.
      int newCount=Math.max(p.source.count,all.last()+1);if(newCount>256)throw new IOException("Creator field count");
      // The vtable comes first; the object's first word stores p.at minus table so readers find
      // the vtable by subtraction.
      b.align();int table=b.reserve(Math.multiplyExact(newCount,2)+4);b.align();p.at=b.reserve(4);b.word(p.at,p.at-table);
      ArrayList<Integer>sourceOffsets=new ArrayList<>(p.source.fields.values());Collections.sort(sourceOffsets);
      for(int index:all){String name=Integer.toString(index);String type=p.schema.optString(name);boolean hasData=p.values.has(name);Integer sourceOffset=p.source.fields.get(index);
        if(hasData&&!Arrays.asList("text","scalar32_bits","scalar64_bits","boolean_bits").contains(type))throw new IOException("Unverified creator edit field");
        // A JSON null omits the field, leaving its vtable entry zero, so the copy lacks it even if
        // the donor had it.
        if(hasData&&p.values.isNull(name))continue;
        // A text field is a 4-byte offset slot, and a new scalar takes width plus a 4-byte tag (8
        // or 12 bytes). An existing field keeps its source span up to the next field or the object
        // end. For example, with donor fields at 100, 108 and 120 and the object ending at 132,
        // the field at 120 gets 12 bytes.
        int size=type.equals("text")?4:sourceOffset==null?(type.equals("scalar64_bits")?12:8):((sourceOffsets.indexOf(sourceOffset)+1<sourceOffsets.size()?sourceOffsets.get(sourceOffsets.indexOf(sourceOffset)+1):p.source.size+donor)-sourceOffset);
        int offset=b.reserve(size);p.fields.put(index,offset);b.small(table+4+Math.multiplyExact(index,2),offset-p.at);
        if(sourceOffset!=null&&!hasData)b.copy(offset,source,sourceOffset,size);
        if(hasData&&!type.equals("text")){byte[] data=encode(p.values.get(name),type,salt);if(data.length>size)throw new IOException("Creator edit overlaps field");b.copy(offset,data,0,data.length);}
      }
      // The object size, from p.at to the end of the last field, must fit 16 bits or small throws.
      b.small(table,Math.multiplyExact(newCount,2)+4);b.small(table+2,b.used-p.at);patches.add(p);
    }
    // The bias is where the source starts in the output, so source position x becomes x plus bias;
    // later reservations land in Buffer.tail.
    b.align();int bias=b.embed(source);
    for(int r:tables.keySet()){
      // Slots start just past the vector's count word.
      int slot=batchOffset.get(r)+4;
      // Text-keyed vectors are written sorted by their identity string.
      if(copies.containsKey(r)&&schemas.getJSONObject(Integer.toString(r)).getString("0").equals("text")){
        TreeMap<String,Integer>set=new TreeMap<>();
        for(int t:tables.get(r))set.put(text(source,new Table(source,t).fields.get(0),salt),t+bias);
        for(Copy p:patches)if(p.r==r)set.put(p.values.getString("0"),p.at);
        // Equal strings collapse in the TreeMap, so a short count reveals a duplicate identity.
        if(set.size()!=tables.get(r).size()+copies.get(r).size())throw new IOException("Creator duplicate text identity");
        // Vector slots hold unsigned forward offsets, so each target must lie after its slot.
        for(int offset:set.values()){if(offset<=slot)throw new IOException("Creator backward table pointer");b.word(slot,offset-slot);slot+=4;}
        continue;
      }
      // Numeric-keyed vectors keep source order for originals, followed by copies in row order.
      for(int offset:tables.get(r)){b.word(slot,offset+bias-slot);slot+=4;}
      for(Copy p:patches)if(p.r==r){if(p.at<=slot)throw new IOException("Creator backward table pointer");b.word(slot,p.at-slot);slot+=4;}
    }
    // Text fields are resolved last so that new strings land after every slot and after the
    // embedded source.
    for(Copy p:patches)for(int index:p.fields.keySet())if(p.schema.optString(Integer.toString(index)).equals("text")){
      int slot=p.fields.get(index);String name=Integer.toString(index);int target;
      // A new string is a length word followed by the encoded block at an aligned spot in the
      // tail.
      if(p.values.has(name)){byte[]data=encode(p.values.get(name),"text",salt);b.align();target=b.reserve(Math.addExact(5,data.length));b.word(target,data.length);b.copy(target+4,data,0,data.length);}
      else target=bias+pointer(source,p.source.fields.get(index));
      // An unedited text field reuses the donor's string inside the embedded source, which also
      // lies after the slot.
      if(target<=slot)throw new IOException("Creator backward string pointer");
      b.word(slot,target-slot);
    }
    donors.clear();copies.clear();tables.clear();patches.clear();ids.clear();return b.finish();
  }

  /**
   * Booleans become 8 bytes: the value at byte 0 and the tag 1 at byte 4.
   */
  static byte[] encode(Object v,String t,byte[] salt)throws IOException{
    if(t.equals("boolean_bits")){if(!(v instanceof Boolean))throw new IOException("Creator boolean type");byte[]b=new byte[8];b[0]=(byte)((Boolean)v?1:0);b[4]=1;return OfflineMasterPatch.field(b,salt,true);}
    // For "abc", the 3 bytes plus a terminator give n=4, padded to 4. The block is then a b c 0
    // followed by the word 4, 8 bytes in all. Text is limited to 16383 bytes.
    if(t.equals("text")){if(!(v instanceof String))throw new IOException("Creator native text type");byte[]bytes=((String)v).getBytes("UTF-8");if(bytes.length>0x3fff)throw new IOException("Creator text limit");int n=Math.addExact(bytes.length,1);int padded=n+3&~3;byte[]b=new byte[Math.addExact(padded,4)];System.arraycopy(bytes,0,b,0,bytes.length);for(int i=0;i<4;i++)b[padded+i]=(byte)(n>>>Math.multiplyExact(i,8));return OfflineMasterPatch.field(b,salt,true);}
    int width=t.equals("scalar32_bits")?4:t.equals("scalar64_bits")?8:0;
    // Double and Float are rejected so fractional values are never silently truncated.
    if(width==0||!(v instanceof Number)||v instanceof Double||v instanceof Float)throw new IOException("Unverified creator field");
    long n=((Number)v).longValue();if(width==4&&(n<Integer.MIN_VALUE||n>Integer.MAX_VALUE))throw new IOException("Creator integer overflow");
    // The value goes little-endian into width bytes, and the next word holds width as a tag; 5 as
    // scalar32_bits becomes 05 00 00 00 04 00 00 00.
    byte[]b=new byte[Math.addExact(width,4)];for(int i=0;i<width;i++)b[i]=(byte)(n>>>Math.multiplyExact(i,8));b[width]=(byte)width;return OfflineMasterPatch.field(b,salt,true);
  }
  /**
   * getString and getLong throw JSONException when the field is missing or unconvertible.
   */
  static Object identity(JSONObject row,String name,boolean text)throws JSONException{return text?row.getString(name):row.getLong(name);}
  /**
   * Decodes width+4 bytes and requires the trailing tag to equal width. A 32-bit value is
   * sign-extended, so stored 0xFFFFFFFF yields -1 and matches a JSON -1.
   */
  static long number(byte[] source,int off,int width,byte[] salt)throws IOException{bound(source,off,Math.addExact(width,4));byte[]raw=Arrays.copyOfRange(source,off,off+Math.addExact(width,4));byte[]b=OfflineMasterPatch.field(raw,salt,false);if(word(b,width)!=width)throw new IOException("Creator native scalar type");long n=0;for(int i=0;i<width;i++)n|=(long)(b[i]&255)<<Math.multiplyExact(i,8);return width==4?(int)n:n;}
  /**
   * Follows the slot to a block of 8 bytes to 1 MiB and decodes it. The trailing word is the
   * length including the zero terminator, and that byte must be zero.
   */
  static String text(byte[] s,int off,byte[] salt)throws IOException{int p=pointer(s,off);int n=word(s,p);if(n<8||n>MAX/64)throw new IOException("Creator text bounds");bound(s,p+4,n);byte[]b=OfflineMasterPatch.field(Arrays.copyOfRange(s,p+4,p+4+n),salt,false);int len=word(b,b.length-4);if(len<1||len>b.length-4||b[len-1]!=0)throw new IOException("Creator text length");return OfflineLiveEvents.utf8(Arrays.copyOf(b,len-1));}
  /**
   * Reads a signed little-endian word; the top byte is left unmasked so it carries the sign.
   */
  static int word(byte[] s,int off)throws IOException{bound(s,off,4);return (s[off]&255)|(s[off+1]&255)<<8|(s[off+2]&255)<<16|s[off+3]<<24;}
  /**
   * The relative offset must be positive and its target must have 4 readable bytes; the result is
   * an absolute position.
   */
  static int pointer(byte[] s,int off)throws IOException{int d=word(s,off);if(d<=0||off>Integer.MAX_VALUE-d)throw new IOException("Creator native pointer");off+=d;bound(s,off,4);return off;}
  static int small(byte[] s,int off)throws IOException{bound(s,off,2);return (s[off]&255)|(s[off+1]&255)<<8;}

  // Offsets before split live in bytes, the embedded original follows, and later offsets live in tail.
  static final class Buffer {
      byte[] original;
      int used;
      byte[] bytes = new byte[8192];
      byte[] tail = new byte[8192];
      /**
       * This stays -1 until embed; afterwards it is the output position where original begins.
       */
      int split = -1;

      void align() throws IOException {
          // Pads used up to a multiple of 4: used 10 gives -10 & 3 = 2, so used becomes 12.
          reserve(-used & 3);
      }

      byte[] chunkFor(int offset, int length) {
          int split = this.split;
          // A write that reaches into the embedded original is refused; writes past it go to tail.
          if (split < 0 || offset + length <= split) {
              return bytes;
          }
          if (offset < split + original.length) {
              throw new IllegalArgumentException("Original master is immutable");
          }
          return tail;
      }

      void copy(int offset, byte[] source, int from, int length) {
          System.arraycopy(source, from, chunkFor(offset, length), translate(offset), length);
      }

      int embed(byte[] source) throws IOException {
          if (split >= 0 || used > MAX - source.length) {
              throw new IOException("Scout native size limit");
          }
          split = used;
          original = source;
          used += source.length;
          return split;
      }

      /**
       * finish relies on embed having run, since it reads split and original.
       */
      byte[] finish() {
          byte[] out = new byte[used];
          System.arraycopy(bytes, 0, out, 0, split);
          System.arraycopy(original, 0, out, split, original.length);
          System.arraycopy(tail, 0, out, split + original.length, used - split - original.length);
          return out;
      }

      int translate(int offset) {
          return split >= 0 && offset >= split + original.length ? offset - split - original.length : offset;
      }

      int reserve(int n) throws IOException {
          if (n < 0 || used > MAX - n) {
              throw new IOException("Scout native size limit");
          }
          int r = used;
          used += n;
          // o is the reservation's end within its backing array, which grows to at least double
          // its size.
          int o = split < 0 ? used : used - split - original.length;
          if (split < 0 && o > bytes.length) {
              bytes = Arrays.copyOf(bytes, Math.max(o, bytes.length * 2));
          }
          if (split >= 0 && o > tail.length) {
              tail = Arrays.copyOf(tail, Math.max(o, tail.length * 2));
          }
          return r;
      }

      void small(int offset, int value) throws IOException {
          if (value < 0 || value > 0xffff) {
              throw new IOException("Scout table size");
          }
          byte[] b = chunkFor(offset, 2);
          offset = translate(offset);
          b[offset] = (byte) value;
          b[offset + 1] = (byte) (value >>> 8);
      }

      void word(int offset, int value) {
          byte[] b = chunkFor(offset, 4);
          offset = translate(offset);
          for (int i = 0; i < 4; i++) {
              b[offset + i] = (byte) (value >>> Math.multiplyExact(i, 8));
          }
      }
  }

  static final class Copy {
      int r;
      /**
       * This is the output position of the copied table object, where its vtable offset word sits.
       */
      int at;
      JSONObject schema;
      JSONObject values;
      Table source;
      /**
       * Maps a field index to the output position of that field's bytes.
       */
      final Map<Integer, Integer> fields = new TreeMap<>();
  }

  static final class Table {
      final int count;
      final int size;
      /**
       * Maps a field index to an absolute source position, that is, the vtable entry plus the
       * table position.
       */
      final SortedMap<Integer, Integer> fields = new TreeMap<>();

      Table(byte[] source, int p) throws IOException {
          // The table's first word is the distance back to its vtable.
          int table = p - OfflineScoutRows.word(source, p);
          int size = OfflineScoutRows.small(source, table);
          int objectSize = OfflineScoutRows.small(source, table + 2);
          OfflineScoutRows.bound(source, table, size);
          OfflineScoutRows.bound(source, p, objectSize);
          // A vtable is 4 to 516 bytes and even, which allows at most 256 field entries.
          if (size < 4 || size % 2 != 0 || objectSize < 4 || size > 516) {
              throw new IOException("Creator native table");
          }
          count = (size - 4) / 2;
          this.size = objectSize;
          Set<Integer> seen = new HashSet<>();
          for (int i = 0; i < count; i++) {
              int field = OfflineScoutRows.small(source, table + 4 + Math.multiplyExact(i, 2));
              if (field == 0) {
                  continue;
              }
              // A field must lie past the table's first word, inside the object, and must not
              // share an offset with another field.
              if (field < 4 || field >= objectSize || !seen.add(field)) {
                  throw new IOException("Creator native field");
              }
              fields.put(i, field + p);
          }
      }
  }
}
