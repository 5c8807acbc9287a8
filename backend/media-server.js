// Serves the episode media (audio and images) over plain HTTP.
// At start it makes every file that seed.json names under the media base URL and that is missing:
// mp3 tones with sox and small PNG pictures written here with zlib.
const fs = require('fs');
const path = require('path');
const http = require('http');
const zlib = require('zlib');
const { execFileSync } = require('child_process');

const host = process.env.MEDIA_HOST || '127.0.0.1';
const port = Number(process.env.MEDIA_PORT || process.argv[2] || 8081);
const root = path.resolve(process.env.MEDIA_DIR || path.join(__dirname, '..', '.run', 'media'));
const seedFile = process.env.SEED_FILE || path.join(__dirname, 'seed.json');
const TYPES = { '.mp3': 'audio/mpeg', '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg' };

const crcTable = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}
// A 96x64 RGB picture: a colour derived from the name, with a lighter diagonal band.
function makePng(name) {
  const w = 96, h = 64;
  const seed = crc32(Buffer.from(name));
  const rgb = [seed & 0xff, (seed >> 8) & 0xff, (seed >> 16) & 0xff].map((v) => 60 + (v % 150));
  const raw = Buffer.alloc((w * 3 + 1) * h);
  for (let y = 0; y < h; y++) {
    const row = y * (w * 3 + 1);
    for (let x = 0; x < w; x++) {
      const band = Math.abs(x - y * 1.5) < 12;
      for (let i = 0; i < 3; i++) raw[row + 1 + x * 3 + i] = band ? 255 - (255 - rgb[i]) / 3 : rgb[i];
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0);
  ihdr.writeUInt32BE(h, 4);
  ihdr.set([8, 2, 0, 0, 0], 8);
  const sig = Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]);
  return Buffer.concat([sig, chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

function prepare() {
  const text = fs.readFileSync(seedFile, 'utf8');
  const base = `http://${host}:${port}/`;
  const re = new RegExp(base.replace(/[.\/]/g, '\\$&') + '([A-Za-z0-9_\\-/.]+\\.(?:mp3|png|jpe?g))', 'g');
  const names = new Set([...text.matchAll(re)].map((m) => m[1]));
  let tone = null;
  for (const name of names) {
    const file = path.join(root, name);
    if (fs.existsSync(file)) continue;
    fs.mkdirSync(path.dirname(file), { recursive: true });
    if (name.endsWith('.mp3')) {
      if (!tone) {
        tone = path.join(root, '.tone.mp3');
        if (!fs.existsSync(tone)) {
          // 3 seconds of a 440 Hz tone, mono, 16 kHz, 16 kbit/s: about 6 KB.
          execFileSync('sox', ['-n', '-r', '16000', '-c', '1', '-C', '16', tone, 'synth', '3', 'sine', '440', 'vol', '0.3']);
        }
      }
      fs.copyFileSync(tone, file);
    } else if (name.endsWith('.png')) {
      fs.writeFileSync(file, makePng(name));
    }
  }
  return names.size;
}

function serve(req, res) {
  if (req.method !== 'GET' && req.method !== 'HEAD') {
    res.writeHead(405, { Allow: 'GET, HEAD' });
    return res.end();
  }
  let rel;
  try {
    rel = decodeURIComponent(new URL(req.url, 'http://x').pathname);
  } catch (e) {
    rel = '';
  }
  const file = path.join(root, path.normalize(rel));
  const type = TYPES[path.extname(file).toLowerCase()];
  let stat = null;
  if (type && file.startsWith(root + path.sep) && !path.basename(file).startsWith('.')) {
    try { stat = fs.statSync(file); } catch (e) { stat = null; }
  }
  if (!stat || !stat.isFile()) {
    res.writeHead(404, { 'Content-Type': 'text/plain', 'Content-Length': 10 });
    return res.end('not found\n');
  }
  let start = 0, end = stat.size - 1, status = 200;
  const headers = { 'Content-Type': type, 'Accept-Ranges': 'bytes', 'Last-Modified': stat.mtime.toUTCString() };
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (range && (range[1] || range[2])) {
    if (range[1]) {
      start = Number(range[1]);
      if (range[2]) end = Math.min(end, Number(range[2]));
    } else {
      start = Math.max(0, stat.size - Number(range[2]));
    }
    if (start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${stat.size}` });
      return res.end();
    }
    status = 206;
    headers['Content-Range'] = `bytes ${start}-${end}/${stat.size}`;
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD') return res.end();
  fs.createReadStream(file, { start, end }).pipe(res);
}

const count = prepare();
http.createServer(serve).listen(port, host, () => {
  console.log(`media server on http://${host}:${port}/ serving ${root} (${count} files named by the seed)`);
});
