// Stand-in for the app's Parse backend: the real parse-server on a local PostgreSQL,
// with the app's Cloud Code (cloud/main.js). Started by start.sh, stopped by stop.sh.
const fs = require('fs');
const path = require('path');

const port = Number(process.env.PARSE_PORT || 1337);
const pgPort = Number(process.env.PG_PORT || 5433);
const dataDir = process.env.PARSE_DATA || path.join(__dirname, '.data');
const serverURL = `http://127.0.0.1:${port}/parse`;

// The files adapter and the server's log files go under the working directory: keep them in the data dir.
fs.mkdirSync(dataDir, { recursive: true });
// (before parse-server is loaded: its default logger opens ./logs at once).
process.chdir(dataDir);
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

async function main() {
  const server = new ParseServer({
    appId: 'smartairshow',
    clientKey: 'smartairshow-client',
    masterKey: process.env.PARSE_MASTER_KEY || 'smartairshow-local-master',
    databaseURI: `postgres://postgres@127.0.0.1:${pgPort}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL,
    publicServerURL: serverURL,
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    filesAdapter: new FSFilesAdapter(),
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse stand-in listening on ${serverURL}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
