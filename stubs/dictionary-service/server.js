// Stands in for the online dictionary/translation API that the app's translate dialog calls,
// which can't be reached here. Answers only
//   GET /gapi/translate?from=eng&dest=<code>&format=json&phrase=<word>&page=1&pretty=false&tm=true
// with JSON computed from dictionary.json. Lookup is exact-case; languages: vi, fr, es.
// Usage: node server.js [port]   (or PORT=... ; default 8082, bound to 127.0.0.1)
const fs = require('fs');
const path = require('path');
const http = require('http');

const dictionary = JSON.parse(fs.readFileSync(path.join(__dirname, 'dictionary.json'), 'utf8'));
const port = Number(process.argv[2] || process.env.PORT || 8082);
const host = process.env.HOST || '127.0.0.1';

function lookup(phrase, dest) {
  const entry = Object.prototype.hasOwnProperty.call(dictionary, phrase) ? dictionary[phrase] : null;
  const lang = entry && entry[dest] && Array.isArray(entry[dest].t) ? entry[dest] : null;
  const out = { result: 'ok', tuc: [], phrase, from: 'eng', dest, examples: [] };
  if (!lang) return out;
  const meanings = entry.en.map((text) => ({ language: 'en', text }));
  // One entry per translation, each with the same English meanings (repeated on purpose) ...
  lang.t.forEach((text, i) => out.tuc.push({ phrase: { text, language: dest }, meanings, meaningId: i + 1, authors: [1] }));
  // ... and one entry with meanings only, no phrase.
  out.tuc.push({ meanings: [meanings[0]], meaningId: lang.t.length + 1, authors: [1] });
  out.examples = entry.ex.map((first, i) => ({ author: 1, first, second: lang.ex[i] }));
  return out;
}

function send(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method !== 'GET' || url.pathname !== '/gapi/translate') return send(res, 404, { result: 'error', message: 'not found' });
  const q = url.searchParams;
  if (q.get('from') !== 'eng' || !q.get('dest') || q.get('format') !== 'json' || !q.has('phrase')) {
    return send(res, 400, { result: 'error', message: 'expected from=eng, dest, format=json and phrase' });
  }
  send(res, 200, lookup(q.get('phrase'), q.get('dest')));
}).listen(port, host, () => console.log(`dictionary service on http://${host}:${port}/gapi/translate`));
